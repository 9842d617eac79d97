/*
 * Stores the welcome text exactly as typed. Unlike the label input, it keeps line breaks.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

/** Пишет приветственное сообщение в состояние. */
internal class NewKeyWelcomeInput(
    private val newKeyWelcome: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        newKeyWelcome.value = v
    }
}
