/*
 * Callback object that always sets the shared tab state to 1.
 */
package com.oblelor.dialer

import androidx.compose.runtime.MutableState

class SelectTabAction(
    val tab: MutableState<Int>
) : () -> Unit {
    override fun invoke() { tab.value = 1 }
}
