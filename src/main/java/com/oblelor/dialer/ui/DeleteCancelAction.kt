package com.oblelor.dialer.ui

/**
 * Closes the delete dialog by clearing its flag and changes nothing else.
 */
internal class DeleteCancelAction(
    private val deleteOpen: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        deleteOpen.value = false
    }
}
