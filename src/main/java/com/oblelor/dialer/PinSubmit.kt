package com.oblelor.dialer

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.store.Prefs

/**
 * PinSubmit — confirm handler of PinPromptDialog's PIN form.
 * Verifies the entered PIN via `Prefs.verifyUserPin(pin)`; on success calls
 * onSuccess, otherwise sets the error message and clears the PIN.
 *
 * Used as the Button onClick handler. For onDone (KeyboardActions) +
 * onValueChange use PinSubmitOnKeyboard + PinDigitsInput respectively.
 */
internal class PinSubmit(
    private val onSuccess: () -> Unit,
    private val pinState: MutableState<String>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Empty input is still passed to verifyUserPin. On a wrong PIN the field is emptied and
        // onSuccess is not called.
        if (Prefs.verifyUserPin(pinState.value)) onSuccess()
        else { errorState.value = "Неверный PIN"; pinState.value = "" }
    }
}
