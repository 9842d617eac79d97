/*
 * Click handler that inverts a shared open flag on every call, so repeated presses alternate.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

internal class RowToggleAction(
    private val rowOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        rowOpen.value = !rowOpen.value
    }
}
