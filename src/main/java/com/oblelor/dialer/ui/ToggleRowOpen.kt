/*
 * Each call flips the shared row-open flag, so the next call undoes it.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

internal class ToggleRowOpen(
    private val rowOpen: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        rowOpen.value = !rowOpen.value
    }
}
