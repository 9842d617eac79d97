/*
 * Text handler that stores the welcome text exactly as typed, without trimming or filtering line
 * breaks.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

internal class EditWelcomeChanged(
    private val editWelcome: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        editWelcome.value = it
    }
}
