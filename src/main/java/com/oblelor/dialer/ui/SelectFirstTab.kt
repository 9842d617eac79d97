/*
 * Sets the shared selected-tab state to index 0 when invoked, replacing any previous value.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

internal class SelectFirstTab(private val selectedTabState: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        selectedTabState.value = 0
    }
}
