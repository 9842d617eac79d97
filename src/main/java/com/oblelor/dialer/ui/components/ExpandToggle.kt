/*
 * Callable that inverts a shared Boolean state, so two calls restore the starting value.
 */
package com.oblelor.dialer.ui.components

import androidx.compose.runtime.MutableState

internal class ExpandToggle(private val expanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        expanded.value = !expanded.value
    }
}
