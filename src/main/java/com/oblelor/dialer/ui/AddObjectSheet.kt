/*
 * Shows a bottom sheet that collects a name plus the input for one of four object types, each held
 * in remembered Compose state. The type selection decides which fields are shown and what the
 * `ready` check needs before the Add button can be pressed. The button's handler,
 * `AddObjectSheetConfirm`, receives every state holder, the three activity-result launchers and
 * the sheet's callbacks. The Bluetooth launchers only ever run the action stored in
 * `pendingBleAction`, so that action must be set before either launcher is started. `saveScope`
 * uses a `SupervisorJob` on the IO dispatcher, so a failing save does not cancel other saves, and
 * its work outlives the sheet.
 */
package com.oblelor.dialer.ui

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.oblelor.dialer.R
import com.oblelor.dialer.ble.BlePair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Where the sheets save: off the main thread, and on after a sheet closes. */
internal val saveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** A labelled one-line text field, the sheets' common input. */
@Composable
internal fun SheetField(value: String, onChange: (String) -> Unit, label: String, phone: Boolean = false) =
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        keyboardOptions = if (phone) KeyboardOptions(keyboardType = KeyboardType.Phone) else KeyboardOptions.Default)

/** A row with a radio button: a tap on the row or the button runs [onRow] or [onRadio]. */
@Composable
private fun RadioRow(selected: Boolean, text: String, onRow: () -> Unit, onRadio: () -> Unit) =
    Row(Modifier.fillMaxWidth().clickable(onClick = onRow), verticalAlignment = Alignment.CenterVertically) {
        // The row's click and the button's own click are separate callbacks, so a tap on the radio
        // button runs `onRadio`, not the row handler.
        RadioButton(selected, onRadio); Text(text)
    }

/** The add-object sheet: a phone number, a webhook, a device or a BLE lock. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddObjectSheet(onDismiss: () -> Unit, onCreated: (Pair<String, String>?) -> Unit, onError: (String) -> Unit) {
    // The context is captured here and passed to the confirm handler.
    val ctx = LocalContext.current
    val phone = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    // The type keys "call", "webhook", "device" and "ble" must match the loop below, the `ready`
    // check and the `when` branches. An unknown key falls to `else` in `ready`.
    val objType = remember { mutableStateOf("call") }
    val webhookMode = remember { mutableStateOf("phone") }
    val webhookUrl = remember { mutableStateOf("") }
    val webhookSecret = remember { mutableStateOf("") }
    val deviceClaimMode = remember { mutableStateOf(false) }
    val claimCode = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    // Text appended to the button label while `loading` is true.
    val savingStep = remember { mutableStateOf("") }
    val claimError = remember { mutableStateOf<String?>(null) }
    val deviceCreds = remember { mutableStateOf<Pair<String, String>?>(null) }
    // The default of -70 dBm reads as about 4 m: 10^((-59 + 70) / 20) ≈ 3.55, which rounds to 4.
    val bleRssi = remember { mutableStateOf(-70f) }
    val bleSimplePair = remember { mutableStateOf(false) }
    // The BLE status starts as `Scanning`; it is shown below the slider only while loading or on
    // error.
    val blePair = remember { mutableStateOf<BlePair.State>(BlePair.State.Scanning) }
    val pendingBleAction: MutableState<(() -> Unit)?> = remember { mutableStateOf(null) }
    // Runs the pending action only when every requested permission came back granted. `all` on an
    // empty result map also yields true.
    val blePermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r.values.all { it }) pendingBleAction.value?.invoke()
    }
    // A cancelled Bluetooth-enable screen leaves the pending action uninvoked.
    val bleEnableLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == Activity.RESULT_OK) pendingBleAction.value?.invoke()
    }
    // Phone permission results are ignored here; the launcher is only handed to the confirm
    // handler.
    val phonePermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    // The sheet refuses an empty name and, per type, an empty phone, URL or claim code.
    val ready = name.value.isNotBlank() && when (objType.value) {
        "call" -> phone.value.isNotBlank()
        "webhook" -> webhookUrl.value.isNotBlank()
        "device" -> !deviceClaimMode.value || claimCode.value.isNotBlank()
        else -> true
    }
    // With partial expansion skipped, the sheet opens fully.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.add_object_title), style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.add_object_type_title), style = MaterialTheme.typography.labelLarge)
            // For example, the "ble" row is selected when `objType.value` is "ble"; `ready` then
            // needs only a name.
            for ((t, res) in listOf("call" to R.string.add_object_type_call, "webhook" to R.string.add_object_type_webhook,
                "device" to R.string.add_object_type_device, "ble" to R.string.add_object_type_ble)) {
                RadioRow(objType.value == t, stringResource(res), AddObjectSheetSetTypeRow(t, objType), AddObjectSheetSetTypeRadio(t, objType))
            }
            // The name field is shared by all types and is checked by `ready` for each of them.
            SheetField(name.value, NameFieldSanitizer(name), stringResource(R.string.add_object_name))
            when (objType.value) {
                "call" -> SheetField(phone.value, PhoneFieldSanitizer(phone), stringResource(R.string.add_object_phone), phone = true)
                "webhook" -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The two chips are mutually exclusive because each compares the same
                        // `webhookMode` value.
                        FilterChip(webhookMode.value == "phone", { webhookMode.value = "phone" }, { Text(stringResource(R.string.add_object_webhook_mode_phone)) })
                        FilterChip(webhookMode.value == "server", AddObjectSheetSetWebhookServer(webhookMode), { Text(stringResource(R.string.add_object_webhook_mode_server)) })
                    }
                    // Trimming on each change means leading or trailing spaces never reach the
                    // state.
                    SheetField(webhookUrl.value, { webhookUrl.value = it.trim() }, stringResource(R.string.add_object_webhook_url))
                    SheetField(webhookSecret.value, { webhookSecret.value = it.trim() }, stringResource(R.string.add_object_webhook_secret))
                }
                "device" -> {
                    RadioRow(!deviceClaimMode.value, stringResource(R.string.add_object_device_new), AddObjectSheetClaimModeOffRow(deviceClaimMode), AddObjectSheetClaimModeOffRadio(deviceClaimMode))
                    RadioRow(deviceClaimMode.value, stringResource(R.string.add_object_device_claim), AddObjectSheetClaimModeOnRow(deviceClaimMode), AddObjectSheetClaimModeOnRadio(deviceClaimMode))
                    // The claim code field appears only in claim mode; outside it, `ready` ignores
                    // the code.
                    if (deviceClaimMode.value) SheetField(claimCode.value, AddObjectSheetClaimCodeChanged(claimCode, claimError), stringResource(R.string.add_object_device_claim_code))
                    // A claim error is shown whenever it is non-null, even after switching back to
                    // a new device.
                    claimError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
                "ble" -> {
                    // The slider limits map to labels: -100 dBm gives 10^2.05 ≈ 112, so "~112 м";
                    // -40 dBm gives about 0.11, which rounds to 0 and is raised to "~1 м".
                    Text(stringResource(R.string.ble_rssi_label, rssiToMeters(bleRssi.value.toInt())))
                    // The slider keeps the raw float; it is cut to an `Int` only for the label.
                    Slider(bleRssi.value, { bleRssi.value = it }, valueRange = -100f..-40f)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Simple pairing", Modifier.weight(1f)); Switch(bleSimplePair.value, { bleSimplePair.value = it })
                    }
                    // `Found` shows its signal strength; any other non-error state shows its class
                    // name, such as "Scanning".
                    if (loading.value || blePair.value is BlePair.State.Error) Text(when (val s = blePair.value) {
                        is BlePair.State.Error -> s.message
                        is BlePair.State.Found -> "Found (${s.rssi} dBm)"
                        else -> s.javaClass.simpleName
                    })
                }
            }
            // Disabled while loading, so a second tap cannot start another save.
            Button(
                onClick = AddObjectSheetConfirm(phone, name, objType, webhookMode, webhookUrl, webhookSecret, deviceClaimMode,
                    claimCode, loading, savingStep, claimError, deviceCreds, bleRssi, bleSimplePair, blePair, pendingBleAction,
                    ctx, blePermLauncher, bleEnableLauncher, phonePermLauncher, onError, onCreated, onDismiss),
                enabled = ready && !loading.value,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // While saving, the label reads as the saving text followed by the current step.
                Text(if (loading.value) stringResource(R.string.add_object_saving) + " " + savingStep.value else stringResource(R.string.btn_add))
            }
        }
    }
}
