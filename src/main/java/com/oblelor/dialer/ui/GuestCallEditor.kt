/*
 * Shows a bottom sheet that edits how one key/number pair reacts to guest calls and where that
 * number's webhook is delivered. The reaction toggles are saved to Prefs as soon as they change. A
 * refresh counter then makes the sheet re-read the stored values, so what it shows always follows
 * Prefs. The webhook toggle works differently: it flips the local state at once, sends the new
 * mode to the server in the background, and flips back if that request throws. Turning server mode
 * on asks the user to confirm first.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.oblelor.dialer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.oblelor.dialer.R
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.net.Api
import com.oblelor.dialer.store.Prefs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * The guest call-reaction editor for one key/number pair, shown as a bottom sheet.
 */
@Composable
fun GuestCallEditor(
    keyId: Int,
    numId: Int,
    objectLabel: String,
    objectType: String = "call",
    onDismiss: () -> Unit
) {
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Each persist() bumps this counter. Because the stored values and the host entry are
    // remembered with it as a key, the bump forces them to be re-read from Prefs and AppState.
    var refresh by remember { mutableStateOf(0) }
    val storedMode = remember(refresh, keyId, numId) { Prefs.getKeyNumberCallReact(keyId, numId) }
    val storedServe = remember(keyId, numId, refresh) { Prefs.getKeyNumberServeInCall(keyId, numId) }
    // A stored "off" is the only value that turns the React toggle off. Every other stored value
    // counts as enabled and is used as the mode.
    var enabled by remember(storedMode) { mutableStateOf(storedMode != "off") }
    // When the stored value is "off", the mode falls back to "confirm". For example, with mode
    // "on", turning React off stores "off". The refresh then resets mode to "confirm", so turning
    // React on again stores "confirm", not "on".
    var mode by remember(storedMode) { mutableStateOf(if (storedMode == "off") "confirm" else storedMode) }
    var serve by remember(storedServe) { mutableStateOf(storedServe) }

    // Host number entry for this number; re-read on every refresh.
    val host = remember(refresh, numId) { AppState.hostNumbers.firstOrNull { it.id == numId } }
    // Webhook delivery mode and the confirmation shown before switching to server mode.
    var whServerMode by remember(host?.webhookMode) { mutableStateOf(host?.webhookMode == "server") }
    var whWarning by remember { mutableStateOf(false) }

    // Coroutines launched in this scope are cancelled when the sheet leaves composition, including
    // any webhook request still in flight.
    val scope = rememberCoroutineScope()

    // Writes all three values from the current UI state. The reaction is written as "off" whenever
    // React is disabled, whatever the mode toggle shows.
    fun persist() {
        Prefs.setKeyNumberCallReact(keyId, numId, if (enabled) mode else "off")
        Prefs.setKeyNumberServeInCall(keyId, numId, serve)
        refresh++
    }

    // Pushes the webhook mode to the server; switching back to the phone keeps the
    // current URL and secret locally.
    fun persistWhMode(toServer: Boolean) {
        // The switch moves before the request is made; the catch block moves it back if the
        // request throws.
        whServerMode = toServer
        // Local webhook settings are stored under "h" followed by the number id; for number 7 the
        // key is "h7".
        val actionKey = "h$numId"
        scope.launch(Dispatchers.IO) {
            try {
                val stored = Prefs.getWebhook(actionKey)
                val info = AppState.hostNumbers.firstOrNull { it.id == numId }
                // For each field, a non-blank local value comes first, then the host entry's
                // value, then an empty string. The secret on the next line is resolved the same
                // way.
                val url = stored?.first?.takeIf { it.isNotBlank() } ?: info?.webhookUrl ?: ""
                val secret = stored?.second?.takeIf { it.isNotBlank() } ?: info?.webhookSecret ?: ""
                val body = JSONObject().put("webhook_mode", if (toServer) "server" else "phone")
                // Server mode sends the resolved URL and secret. Phone mode sends empty fields to
                // the server and keeps the pair locally.
                if (toServer) {
                    body.put("webhook_url", url)
                    body.put("webhook_secret", secret)
                } else {
                    body.put("webhook_url", "")
                    body.put("webhook_secret", "")
                    // The local copy is written before the request, so it stays saved even if the
                    // server update then fails.
                    Prefs.setWebhook(actionKey, url, secret)
                }
                // A null device id or secret throws here, and that is handled by the same catch as
                // a network failure.
                Api.numberUpdate(Prefs.deviceId!!, Prefs.deviceSecret!!, numId, body)
            } catch (_: Throwable) {
                // The server kept the old mode: the switch goes back and the network error shows.
                withContext(Dispatchers.Main) { whServerMode = !toServer }
                withContext(Dispatchers.Main, ShowNetworkErrorSnack())
            }
        }
    }

    // Dismissing the sheet only calls onDismiss; every change has already been saved as it was
    // made.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 12.dp, bottom = 32.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                stringResource(R.string.guest_call_title, objectLabel),
                style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = 4.dp)
            )

            Surface(
                color = MaterialTheme.colorScheme.surfaceVariant,
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The object type is shown as given, with no string resource lookup.
                    Text(objectType, style = MaterialTheme.typography.labelMedium)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("React", modifier = Modifier.weight(1f))
                        // Each toggle in this card saves through persist() the moment it changes.
                        Switch(checked = enabled, onCheckedChange = { enabled = it; persist() })
                    }
                    // The Confirm row appears only while React is on, since a disabled reaction is
                    // stored as "off" with no mode.
                    if (enabled) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Confirm", modifier = Modifier.weight(1f))
                            // Turning Confirm off selects mode "on"; turning it on selects
                            // "confirm".
                            Switch(
                                checked = mode == "confirm",
                                onCheckedChange = { mode = if (it) "confirm" else "on"; persist() }
                            )
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Serve in call", modifier = Modifier.weight(1f))
                        Switch(checked = serve, onCheckedChange = { serve = it; persist() })
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Server webhook", modifier = Modifier.weight(1f))
                        Switch(
                            checked = whServerMode,
                            onCheckedChange = { toServer ->
                                // Switching to server mode asks for confirmation first.
                                if (toServer) whWarning = true else persistWhMode(false)
                            }
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // Cancelling or dismissing the dialog only hides it. whServerMode never changed, so
            // the switch stays off.
            if (whWarning) {
                AlertDialog(
                    onDismissRequest = { whWarning = false },
                    title = { guestCallWarningTitle() },
                    text = { guestCallWarningText() },
                    confirmButton = {
                        TextButton(onClick = { whWarning = false; persistWhMode(true) }) {
                            Text(stringResource(android.R.string.ok))
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { whWarning = false }) {
                            Text(stringResource(android.R.string.cancel))
                        }
                    }
                )
            }
        }
    }
}
