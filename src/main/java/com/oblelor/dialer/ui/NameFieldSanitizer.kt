/*
 * Strips newline and carriage-return characters from typed input so the name stays on one line,
 * while other spaces are kept.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

internal class NameFieldSanitizer(private val nameState: MutableState<String>) : (String) -> Unit {
    override fun invoke(entered: String) {
        nameState.value = entered.replace("\n", "").replace("\r", "")
    }
}
