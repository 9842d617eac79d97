/*
 * Edits one host number in a sheet whose fields start from the `HostNumberInfo` and from `Prefs`.
 * Field values live in remembered state and are all passed to `EditObjectSaveAction` on Save.
 * `saveSucceeded` and `saveFailed` are completion helpers; each clears the `saving` flag so the
 * button re-enables. `SnapshotCard` never persists anything: it builds changed copies of the
 * config and hands them back, and the sheet keeps them in `snapCfg` until save.
 */
package com.oblelor.dialer.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp
import com.oblelor.dialer.R
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.HostNumberInfo
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.ui.components.NumberEditor
import kotlin.math.roundToInt

/** The edit was saved: the list and Prefs take the new name and phone, the sheet closes. */
internal fun saveSucceeded(number: HostNumberInfo, phone: String, name: String, snack: (String) -> Unit,
                           savedMsg: String, onDismiss: () -> Unit, saving: MutableState<Boolean>) {
    // Finds the entry by id; -1 means it is no longer in the list, and only the persist step below
    // runs.
    val i = AppState.hostNumbers.indexOfFirst { it.id == number.id }
    // The phone is replaced only for "call" numbers; other types keep their stored phone.
    if (i >= 0) AppState.hostNumbers[i] = AppState.hostNumbers[i].copy(label = name, phone = if (number.type == "call") phone else number.phone)
    // The whole list is written, so Prefs matches `AppState` after the in-place edit.
    Prefs.saveHostNumbers(AppState.hostNumbers.toList())
    saving.value = false
    snack(savedMsg)
    onDismiss()
}

/** The edit failed: the sheet stays open with the error in the snack line. */
internal fun saveFailed(snack: (String) -> Unit, ctx: Context, e: Exception, saving: MutableState<Boolean>) {
    saving.value = false
    // A null exception message becomes an empty string in the formatted error.
    snack(ctx.getString(R.string.add_object_error, e.message ?: ""))
}

/** Hands the changed snapshot settings to the card's owner. */
internal fun snapshotCardUpdate(onChange: (Prefs.SnapshotConfig) -> Unit, cfg: Prefs.SnapshotConfig) = onChange(cfg)

/** An own object's camera snapshot: on/off, URL, auth and interval. */
@Composable
private fun SnapshotCard(cfg: Prefs.SnapshotConfig, onChange: (Prefs.SnapshotConfig) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.snap_title), Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
        // Each control builds a new config by `copy` and passes it up, never changing `cfg` in
        // place.
        Switch(cfg.enabled, { snapshotCardUpdate(onChange, cfg.copy(enabled = it)) })
    }
    // When disabled, the remaining fields are hidden, but their values stay in the config.
    if (!cfg.enabled) return
    SheetField(cfg.url, { snapshotCardUpdate(onChange, cfg.copy(url = it.trim())) }, stringResource(R.string.snap_url_label))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for ((t, res) in listOf("bearer" to R.string.snap_auth_bearer, "basic" to R.string.snap_auth_basic, "header" to R.string.snap_auth_header))
            FilterChip(cfg.authType == t, { snapshotCardUpdate(onChange, cfg.copy(authType = t)) }, { Text(stringResource(res)) })
    }
    // The header-name field is shown only for the "header" auth type.
    if (cfg.authType == "header") SheetField(cfg.authHeader, { SnapshotHeaderNameSet(cfg, it, onChange)() }, stringResource(R.string.snap_auth_header_name))
    // "basic" routes edits through the password handler; "bearer" and "header" use the token
    // handler.
    OutlinedTextField(cfg.authValue, if (cfg.authType == "basic") SnapshotPasswordChange(cfg, onChange) else SnapshotTokenChange(cfg, onChange),
        Modifier.fillMaxWidth(), label = { SnapshotAuthLabel(cfg)() }, singleLine = true)
    Text(stringResource(R.string.snap_interval, cfg.intervalSec))
    // The interval slider spans 0 to 30 seconds.
    Slider(cfg.intervalSec.toFloat(), SnapshotIntervalChange(cfg, onChange), valueRange = 0f..30f)
}

/** The edit sheet of an own number: name, phone, webhook, auto-hangup, geofence and snapshot. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun EditObjectSheet(number: HostNumberInfo, snack: (String) -> Unit, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // The per-number Prefs key: for example, id 7 gives "h7", which is used for the local webhook
    // lookup and passed to save.
    val key = "h${number.id}"
    val saving = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf(number.label) }
    val phone = remember { mutableStateOf(number.phone) }
    // A local webhook is read only in "phone" mode; otherwise it is null and the number's own
    // fields are used.
    val localWh = remember { if (number.webhookMode == "phone") Prefs.getWebhook(key) else null }
    // Fallback order: the locally stored value, then the number's value, then an empty string.
    val whUrl = remember { mutableStateOf(localWh?.first ?: number.webhookUrl ?: "") }
    val whSecret = remember { mutableStateOf(localWh?.second ?: number.webhookSecret ?: "") }
    // A stored value above 0 means auto-hangup is on; for example, 0 gives switch off and a 30 s
    // slider default.
    val hangup = remember { Prefs.getNumberHangup(number.id) }
    val hangupEnabled = remember { mutableStateOf(hangup > 0) }
    val hangupSec = remember { mutableStateOf(if (hangup > 0) hangup else 30) }
    val snapCfg = remember { mutableStateOf(Prefs.getSnapshot(number.id)) }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.edit_object_title), style = MaterialTheme.typography.titleLarge)
            SheetField(name.value, NameFieldSanitizer(name), stringResource(R.string.add_object_name))
            // Phone, auto-hangup and the number editor apply only to "call" numbers.
            if (number.type == "call") {
                SheetField(phone.value, PhoneFieldSanitizer(phone), stringResource(R.string.add_object_phone), phone = true)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.hangup_enable), Modifier.weight(1f)); Switch(hangupEnabled.value, HangupEnabledChange(hangupEnabled))
                }
                if (hangupEnabled.value) {
                    Text(stringResource(R.string.settings_hangup_seconds, hangupSec.value))
                    // The 5–120 s float slider value is rounded to whole seconds.
                    Slider(hangupSec.value.toFloat(), { HangupSecChange(hangupSec)(it.roundToInt()) }, valueRange = 5f..120f)
                }
                NumberEditor(number.id, phone.value, name.value, snack)
            }
            if (number.type == "webhook") {
                SheetField(whUrl.value, { whUrl.value = it.trim() }, stringResource(R.string.add_object_webhook_url))
                SheetField(whSecret.value, { whSecret.value = it.trim() }, stringResource(R.string.add_object_webhook_secret))
            }
            // The card's changes replace `snapCfg` and are persisted only through the save action.
            SnapshotCard(snapCfg.value) { snapCfg.value = it }
            // Enabled only while not saving, with a non-blank name, and with a non-blank phone
            // when the type is "call".
            Button(
                onClick = EditObjectSaveAction(saving, name, phone, whUrl, whSecret, hangupEnabled, hangupSec, snapCfg, number, key,
                    ctx, snack, ctx.getString(R.string.edit_object_saved), onDismiss),
                enabled = !saving.value && name.value.isNotBlank() && (number.type != "call" || phone.value.isNotBlank()),
                modifier = Modifier.fillMaxWidth(),
                content = SaveButtonLabel(saving).content,
            )
        }
    }
}
