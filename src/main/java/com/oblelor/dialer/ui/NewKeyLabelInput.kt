package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

/** Пишет метку ключа в состояние и стирает переносы строк. */
internal class NewKeyLabelInput(
    private val newKeyLabel: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // Both LF and CR are stripped, so a pasted CRLF label stays on one line.
        newKeyLabel.value = v.replace("\n", "").replace("\r", "")
    }
}
