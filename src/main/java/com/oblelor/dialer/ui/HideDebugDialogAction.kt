/*
 * A callback object that hides a dialog by setting its shared flag to false.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

internal class HideDebugDialogAction(
    private val showDialog: MutableState<Boolean>,
) : () -> Unit {
    override
    fun invoke() {
        showDialog.value = false
    }
}
