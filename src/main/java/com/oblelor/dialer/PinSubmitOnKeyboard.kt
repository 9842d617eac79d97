/*
 * Checks the PIN in pinState when the keyboard Done action fires, calling onSuccess on a match and
 * otherwise setting an error and clearing the entered PIN.
 */
package com.oblelor.dialer

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import com.oblelor.dialer.store.Prefs

/**
 * PinSubmitOnKeyboard — KeyboardActions.onDone variant of PinSubmit.
 * Same logic; signature adjusted to take KeyboardActionScope.
 */
internal class PinSubmitOnKeyboard(
    private val onSuccess: () -> Unit,
    private val pinState: MutableState<String>,
    private val errorState: MutableState<String?>,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        // A failed check empties pinState, so the next attempt starts from a blank field.
        if (Prefs.verifyUserPin(pinState.value)) onSuccess()
        else { errorState.value = "Неверный PIN"; pinState.value = "" }
    }
}
