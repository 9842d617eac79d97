/*
 * Inverts the shared row-open flag on each call, so two calls restore it.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

internal class ToggleDeleteRowOpen(
    private val rowOpen: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        rowOpen.value = !rowOpen.value
    }
}
