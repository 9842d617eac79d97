/*
 * Click handler that turns device claim mode off in the shared state.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

class AddObjectSheetClaimModeOffRow (private val deviceClaimMode: MutableState<Boolean>) : () -> Unit
{
    override operator fun invoke (): Unit
    {
        deviceClaimMode.value = false
    }
}
