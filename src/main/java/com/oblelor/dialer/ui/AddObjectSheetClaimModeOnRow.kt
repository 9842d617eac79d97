/*
 * Click handler that turns device claim mode on in the shared state.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

class AddObjectSheetClaimModeOnRow (private val deviceClaimMode: MutableState<Boolean>) : () -> Unit
{
    override operator fun invoke (): Unit
    {
        deviceClaimMode.value = true
    }
}
