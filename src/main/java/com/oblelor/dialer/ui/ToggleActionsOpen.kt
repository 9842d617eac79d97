/*
 * Flips the actions-open flag each time it is invoked.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

private class ToggleActionsOpen(
    private val actionsOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setActionsOpenValue(actionsOpen, !actionsOpenValue(actionsOpen))
    }
}
