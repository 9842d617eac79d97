/*
 * Puts a confirmation step before each pending geo call held in AppState.pendingGeoCall, and
 * chooses the dialog by the call's securityLevel. Every dialog ends either by calling
 * ConfirmGeoPending, which asks the host service's geo tracker to confirm, or by one of the cancel
 * actions. The state in each dialog is remembered with the pending call as its key, so a new call
 * starts with a fresh PIN field, countdown or mode. The countdown confirms on its own when it
 * reaches zero, while the PIN and biometric paths wait for the user.
 */
package com.oblelor.dialer

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.PendingGeoCall
import com.oblelor.dialer.util.SoundPlayer
import kotlinx.coroutines.delay

/** Seconds the countdown gives to cancel a rule's call. */
private const val COUNTDOWN_SEC = 5

/**
 * The gate before a rule's call (AppState.pendingGeoCall), by its securityLevel: "pin" asks the
 * PIN (PinGateDialog), "biometric" and "either" ask a fingerprint or the PIN (EitherGateDialog),
 * "auto" (no auth) counts down (GeoCallCountdownDialog). Confirming places the call, cancelling drops it.
 */
@Composable
internal fun GeoCallGate() {
    // With no pending call nothing is composed, which also removes any dialog shown for the last
    // call.
    val p = AppState.pendingGeoCall.value ?: return
    // Any other level, including "auto", gets the countdown.
    when (p.securityLevel) {
        "pin" -> PinGateDialog(p, CancelGeoPendingPinGate, DismissGeoPendingPinGate)
        "biometric", "either" -> EitherGateDialog(p)
        else -> GeoCallCountdownDialog(p)
    }
}

/**
 * Counts down from COUNTDOWN_SEC and then places the call unless the user cancels first; the Call
 * button places it at once.
 */
@Composable
private fun GeoCallCountdownDialog(p: PendingGeoCall) {
    val ctx = LocalContext.current
    // Keyed on the call, so a new pending call restarts from COUNTDOWN_SEC.
    val left = remember(p) { mutableIntStateOf(COUNTDOWN_SEC) }
    LaunchedEffect(p) {
        SoundPlayer.playEvent(ctx, "geo")
        // With COUNTDOWN_SEC at 5, this takes five one-second steps through 5, 4, 3, 2, 1 to 0 and
        // then confirms. If the dialog leaves composition first, Compose cancels the effect and
        // the confirm is never reached.
        while (left.intValue > 0) { delay(1000); left.intValue-- }
        ConfirmGeoPending()
    }
    // The body shows the label and the seconds left, and it updates on each tick.
    AlertDialog(
        onDismissRequest = CancelGeoPendingCountdown,
        title = { Text(stringResource(R.string.geo_call_title)) },
        text = { Text(stringResource(R.string.geo_call_body) + "\n${p.label} — ${left.intValue}") },
        confirmButton = {
            TextButton({ SoundPlayer.playEvent(ctx, "confirm"); ConfirmGeoPending() }) { Text(stringResource(R.string.btn_call)) }
        },
        dismissButton = { TextButton(CancelGeoPendingCountdown) { Text(stringResource(R.string.btn_cancel)) } },
    )
}

/** The PIN form of the gates: digits only, checked against the user PIN. */
@Composable
private fun PinForm(pin: MutableState<String>, error: MutableState<String?>) {
    // Both the keyboard Done key and the OK button of PinGateDialog submit the same pin and error
    // states to ConfirmGeoPending.
    Column {
        OutlinedTextField(
            value = pin.value,
            onValueChange = PinDigitsInput(pin, error),
            label = { Text(stringResource(R.string.pin_prompt_field)) },
            isError = error.value != null,
            supportingText = error.value?.let { { Text(it) } },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = PinSubmitOnKeyboard(ConfirmGeoPending, pin, error)),
            singleLine = true,
        )
    }
}

/**
 * Takes its cancel and dismiss actions as parameters, so GeoCallGate and EitherGateDialog can
 * route them to different cancel objects.
 */
@Composable
private fun PinGateDialog(p: PendingGeoCall, onCancel: () -> Unit, onDismiss: () -> Unit) {
    // Keyed on the call, so a new pending call opens with an empty field and no error.
    val pin = remember(p) { mutableStateOf("") }
    val error = remember(p) { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.pin_prompt_title) + ": " + p.label) },
        text = { PinForm(pin, error) },
        confirmButton = { TextButton(PinSubmit(ConfirmGeoPending, pin, error)) { Text(stringResource(R.string.btn_ok)) } },
        dismissButton = { TextButton(onCancel) { Text(stringResource(R.string.btn_cancel)) } },
    )
}

/** PIN or biometric: the user picks; biometric is asked through the system prompt. */
@Composable
private fun EitherGateDialog(p: PendingGeoCall) {
    val ctx = LocalContext.current
    // A "biometric" level opens the system prompt at once; "either" starts with no mode, so the
    // user picks first.
    val chosenMode = remember(p) { mutableStateOf(if (p.securityLevel == "biometric") "biometric" else "") }
    // Picking the PIN replaces this dialog with the PIN gate, and both its cancel and its dismiss
    // go to the same action.
    if (chosenMode.value == "pin") return PinGateDialog(p, CancelGeoPendingEitherGatePin, CancelGeoPendingEitherGatePin)
    // Also keyed on the mode, so choosing biometric again after an error has emptied the mode
    // shows a new prompt.
    if (chosenMode.value == "biometric") LaunchedEffect(p, chosenMode.value) {
        // The prompt's callbacks run on the main thread, where they change Compose state.
        val exec = ctx.mainExecutor
        // If building or starting the prompt throws, the gate falls back to the PIN.
        runCatching {
            BiometricPrompt.Builder(ctx).setTitle(p.label).setSubtitle(ctx.getString(R.string.bio_subtitle))
                .setNegativeButton(ctx.getString(R.string.auth_use_pin), exec) { _, _ -> SelectPinMode(chosenMode)() }
                .build()
                .authenticate(CancellationSignal(), exec, object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        SoundPlayer.playEvent(ctx, "biometric")
                        ConfirmGeoPending()
                    }
                    // Cancelled or failed for good: the user picks again.
                    override fun onAuthenticationError(code: Int, msg: CharSequence?) { chosenMode.value = "" }
                })
        }.onFailure { SelectPinMode(chosenMode)() }
    }
    // The choice dialog stays composed under the system prompt while the mode is biometric.
    AlertDialog(
        onDismissRequest = CancelGeoPendingEitherGate,
        title = { Text(stringResource(R.string.auth_either_title) + ": " + p.label) },
        text = { Text(stringResource(R.string.auth_either_body)) },
        confirmButton = {
            Row {
                TextButton(SelectPinMode(chosenMode)) { Text(stringResource(R.string.auth_use_pin)) }
                TextButton(SelectBiometricMode(chosenMode)) { Text(stringResource(R.string.auth_use_biometric)) }
            }
        },
        dismissButton = { TextButton(CancelGeoPendingEitherGate) { Text(stringResource(R.string.btn_cancel)) } },
    )
}
