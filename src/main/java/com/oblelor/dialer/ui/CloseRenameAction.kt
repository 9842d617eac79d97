/*
 * Sets the rename flag to false when invoked, closing the rename dialog.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

internal class CloseRenameAction(
    private val renameOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        renameOpen.value = false
    }
}
