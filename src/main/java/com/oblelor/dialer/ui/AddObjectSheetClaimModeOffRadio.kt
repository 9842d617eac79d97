package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

/**
 * Identical to AddObjectSheetClaimModeOffRow: sets deviceClaimMode to false on every call.
 */
class AddObjectSheetClaimModeOffRadio (private val deviceClaimMode: MutableState<Boolean>) : () -> Unit
{
    override operator fun invoke (): Unit
    {
        deviceClaimMode.value = false
    }
}
