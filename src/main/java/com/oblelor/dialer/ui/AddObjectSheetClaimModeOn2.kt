package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

/**
 * Identical to AddObjectSheetClaimModeOn1: sets deviceClaimMode to true on every call.
 */
class AddObjectSheetClaimModeOn2 (private val deviceClaimMode: MutableState<Boolean>) : () -> Unit
{
    override operator fun invoke (): Unit
    {
        deviceClaimMode.value = true
    }
}
