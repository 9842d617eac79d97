package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

/**
 * Identical to AddObjectSheetClaimModeOff1: sets deviceClaimMode to false on every call.
 */
class AddObjectSheetClaimModeOff2 (private val deviceClaimMode: MutableState<Boolean>) : () -> Unit
{
    override operator fun invoke (): Unit
    {
        deviceClaimMode.value = false
    }
}
