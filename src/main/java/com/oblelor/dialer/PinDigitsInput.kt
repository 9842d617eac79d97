package com.oblelor.dialer

import androidx.compose.runtime.MutableState

/**
 * PinDigitsInput — TextField onValueChange handler for PinPromptDialog's PIN form.
 * Accepts only input of at most 8 digits; accepted input clears the error.
 */
internal class PinDigitsInput(
    private val pinState: MutableState<String>,
    private val errorState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Rejected input is dropped whole: "123456789" or "12a" keeps the old PIN. Empty input is
        // accepted.
        if (it.length <= 8 && it.all { ch -> ch.isDigit() }) {
            pinState.value = it
            errorState.value = null
        }
    }
}
