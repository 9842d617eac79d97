/*
 * Click handler that flips a shared open flag each time it is invoked, exactly like
 * RowToggleAction.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

internal class OtherRowToggleAction(
    private val rowOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        rowOpen.value = !rowOpen.value
    }
}
