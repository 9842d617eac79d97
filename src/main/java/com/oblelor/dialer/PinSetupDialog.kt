/*
 * Shows a dialog with two PIN fields and saves the PIN only when the checks on the save button
 * pass. Both fields filter their input through PinDigitsInput and share one error state.
 * Cancelling or dismissing the dialog leaves the stored PIN unchanged.
 */
package com.oblelor.dialer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.oblelor.dialer.store.Prefs

/** Sets the user PIN (4 to 8 digits, typed twice) that Prefs.verifyUserPin checks; onSet runs once it is saved. */
@Composable
fun PinSetupDialog(onDismiss: () -> Unit, onSet: () -> Unit) {
    // Remembered without a key, so the typed values last as long as the dialog stays composed.
    val pin = remember { mutableStateOf("") }
    val again = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.pin_setup_title)) },
        text = {
            Column {
                Text(stringResource(R.string.pin_setup_hint), style = MaterialTheme.typography.bodySmall)
                // Each pair gives a field its state and its label resource, so the loop draws both
                // fields the same way.
                for ((state, label) in listOf(pin to R.string.pin_setup_field1, again to R.string.pin_setup_field2)) {
                    OutlinedTextField(
                        value = state.value,
                        onValueChange = PinDigitsInput(state, error),
                        label = { Text(stringResource(label)) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    )
                }
                // The error line appears only while a check has set a message.
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                when {
                    // The checks run in order. For example, "123" typed in both fields fails here
                    // on length before the two entries are compared.
                    pin.value.length < 4 -> error.value = "Минимум 4 цифры"
                    // A mismatch clears only the second field and keeps the first entry for
                    // another try.
                    pin.value != again.value -> { error.value = "PIN не совпадает"; again.value = "" }
                    else -> { Prefs.setUserPin(pin.value); onSet() }
                }
            }) { Text(stringResource(R.string.btn_save)) }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.btn_cancel)) } },
    )
}
