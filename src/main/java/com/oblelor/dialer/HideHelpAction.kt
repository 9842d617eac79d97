/*
 * Callback object that sets the shared showHelp state to false.
 */
package com.oblelor.dialer

import androidx.compose.runtime.MutableState

class HideHelpAction(
    val showHelp: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { showHelp.value = false }
}
