package com.oblelor.dialer.ui

internal class OtherRowToggleAction(
    private val rowOpen: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // This works like RowToggleAction: every click inverts the row's open flag.
        rowOpen.value = !rowOpen.value
    }
}
