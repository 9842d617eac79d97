/*
 * Click handler that dismisses the delete confirmation by setting its open flag to false.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

internal class DeleteCancelAction(
    private val deleteOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        deleteOpen.value = false
    }
}
