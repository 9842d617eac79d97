/*
 * Sets the shared selected-tab state to index 1 when invoked, replacing any previous value.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

internal class SelectSecondTab(private val selectedTabState: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        selectedTabState.value = 1
    }
}
