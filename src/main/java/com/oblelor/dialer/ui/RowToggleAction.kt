package com.oblelor.dialer.ui

internal class RowToggleAction(
    private val rowOpen: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Each click flips the open flag, so repeated clicks alternate between open and closed.
        rowOpen.value = !rowOpen.value
    }
}
