/*
 * A callback object that shows a dialog by setting its shared flag to true.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

internal class ShowDebugDialogAction(
    private val showDialog: MutableState<Boolean>,
) : () -> Unit {
    override
    fun invoke() {
        showDialog.value = true
    }
}
