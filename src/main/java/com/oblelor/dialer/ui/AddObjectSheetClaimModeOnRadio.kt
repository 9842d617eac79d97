package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

/**
 * Identical to AddObjectSheetClaimModeOnRow: sets deviceClaimMode to true on every call.
 */
class AddObjectSheetClaimModeOnRadio (private val deviceClaimMode: MutableState<Boolean>) : () -> Unit
{
    override operator fun invoke (): Unit
    {
        deviceClaimMode.value = true
    }
}
