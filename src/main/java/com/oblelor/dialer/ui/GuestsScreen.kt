/*
 * Draws the guest-key tab from AppState.hostKeys: one card per key with its numbers, the BLE
 * objects shared to it, its stream line and a row of actions. Every sheet and dialog is driven by
 * a remembered state in GuestsScreen. A null or false value keeps it closed, a set value opens it,
 * and its dismiss handler clears the value again. The add sheet keeps draft fields that outlive
 * the sheet. Its button copies them before creating the key on Dispatchers.IO, and it passes the
 * same state holders along. The edit and message sheets read their starting values from the key
 * and from Prefs.
 */
package com.oblelor.dialer.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.FileCopy
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.oblelor.dialer.R
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.HostKeyInfo
import com.oblelor.dialer.store.Crypto
import com.oblelor.dialer.store.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Token lifetimes (seconds) the BLE lifetime slider steps through. */
val BLE_TTL_LEVELS = listOf(3_600L, 6 * 3_600L, 86_400L, 7 * 86_400L, 30 * 86_400L)

/**
 * Index into BLE_TTL_LEVELS held by the lifetime sheet. Reading .value inside a composable
 * subscribes the caller, so the title and slider recompose when the index changes.
 */
internal fun bleTokenTtlIndex(idx: MutableState<Int>): Int = idx.value

/**
 * Has no range check. The caller must keep i within 0..BLE_TTL_LEVELS.lastIndex, because the title
 * lookup indexes the list directly.
 */
internal fun setBleTokenTtlIndex(idx: MutableState<Int>, i: Int) { idx.value = i }

/**
 * A non-null key opens the delete confirmation and null closes it.
 */
internal fun setConfirmDeleteKey(state: MutableState<HostKeyInfo?>, k: HostKeyInfo?) { state.value = k }

/**
 * A non-null key opens the edit sheet. Its fields are remembered against k, so pointing this at
 * another key value starts the fields over from that key.
 */
internal fun setEditingKey(state: MutableState<HostKeyInfo?>, k: HostKeyInfo?) { state.value = k }

@Composable
internal fun guestCallWarningTitle() = Text(stringResource(R.string.webhook_server_mode_title))

@Composable
internal fun guestCallWarningText() =
    Text(stringResource(R.string.webhook_server_mode_warning))

/** The key's share link: user key and k_guest in the fragment; null while either is not on this phone. */
internal fun keyUrl(k: HostKeyInfo): String? {
    // Prefers the user key carried by HostKeyInfo and falls back to the plain key stored in Prefs.
    // If neither exists, there is no link.
    val userKey = k.userKey ?: Prefs.getKeyPlain(k.id) ?: return null
    // Without a stored k_guest there is no link either. The QR, copy and share buttons then stay
    // hidden, because the card builds them only from a non-null keyUrl.
    val kGuest = Prefs.getKeyGuestKey(k.id) ?: return null
    return "https://${Prefs.serverHost}/key#$userKey${Crypto.base64UrlEncode(kGuest)}"
}

/**
 * Uses integer division, so anything under a day shows whole hours and anything else shows whole
 * days. The levels come out as 3600 → "1 h", 21600 → "6 h", 86400 → "1 d", 604800 → "7 d" and
 * 2592000 → "30 d".
 */
private fun ttlText(sec: Long) = if (sec < 86_400L) "${sec / 3_600} h" else "${sec / 86_400} d"

/**
 * The description doubles as the accessibility label of the icon.
 */
@Composable
private fun Act(icon: ImageVector, desc: String, onClick: () -> Unit) =
    IconButton(onClick = onClick) { Icon(icon, contentDescription = desc) }

/** A labelled switch row; a tap anywhere on it toggles. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit, extra: @Composable () -> Unit = {}) =
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weighted inner row is the toggleable area, so a tap on the label or the switch flips
        // the value. The Switch gets a null handler so it does not take the tap itself.
        Row(Modifier.weight(1f).toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f)); Switch(checked, null)
        }
        // The extra buttons sit outside the toggleable row, so tapping them does not flip the
        // switch.
        extra()
    }

/** Tab 2: the keys the owner gives to guests. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GuestsScreen(snack: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Opens the add-key sheet. The draft fields below are remembered outside the sheet, so closing
    // and reopening it keeps what was typed.
    val showAddSheet = remember { mutableStateOf(false) }
    val newKeyLabel = remember { mutableStateOf("") }
    val newKeyWelcome = remember { mutableStateOf("") }
    // Ids of the host numbers switched on for the new key.
    val newKeyNumbers = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val newKeyBles = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val newKeyNativeOnly = remember { mutableStateOf(false) }
    // Starts null. It is handed as a state holder to AutoCreateDraft, BleToggle and
    // createGuestKey.
    val draftKeyId = remember { mutableStateOf<Int?>(null) }
    // A non-null URL shows the QR share dialog for that link.
    val secureShare = remember { mutableStateOf<String?>(null) }
    val editingKey = remember { mutableStateOf<HostKeyInfo?>(null) }
    val confirmDeleteKey = remember { mutableStateOf<HostKeyInfo?>(null) }
    val messageKey = remember { mutableStateOf<HostKeyInfo?>(null) }
    // Each editor state is a triple of key id, number or BLE id, and title. A non-null value opens
    // the matching editor, whose close handler sets it back to null.
    val callCfgFor = remember { mutableStateOf<Triple<Int, Int, String>?>(null) }
    val urlCfgFor = remember { mutableStateOf<Triple<Int, Int, String>?>(null) }
    val guestTplFor = remember { mutableStateOf<Triple<Int, Int, String>?>(null) }
    val guestBleTplFor = remember { mutableStateOf<Triple<Int, Int, String>?>(null) }
    val bleTtlFor = remember { mutableStateOf<Triple<Int, Int, String>?>(null) }
    // These strings are resolved during composition because click lambdas and IO coroutines cannot
    // call stringResource.
    val defaultName = stringResource(R.string.guests_default_name)
    val copiedMsg = stringResource(R.string.guests_key_copied)
    val clonedMsg = stringResource(R.string.guests_cloned)

    // The column scrolls as a whole rather than lazily, so every key card is composed at once.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Button(onClick = { showAddSheet.value = true }) {
            Icon(Icons.Outlined.Add, null); Text(stringResource(R.string.guests_add))
        }
        // Only the empty hint is shown; the Add button above stays available.
        if (AppState.hostKeys.isEmpty()) Text(stringResource(R.string.guests_empty))
        for (k in AppState.hostKeys) Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text(k.label, style = MaterialTheme.typography.titleMedium)
                // A pending key gets a "not synced" note under its title.
                if (k.pending) Text(stringResource(R.string.guests_key_not_synced), style = MaterialTheme.typography.bodySmall)
                // Rows follow the order of AppState.hostNumbers, not numberIds. A number id with
                // no matching host number gets no row here.
                for (n in AppState.hostNumbers.filter { it.id in k.numberIds }) Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(n.label, Modifier.weight(1f))
                    // The call and URL buttons build the same CallCfgSelected type. Only the
                    // target state differs, and that state decides whether the call editor or the
                    // URL editor opens below.
                    Act(Icons.Outlined.Call, stringResource(R.string.guests_call_cfg_desc), CallCfgSelected(k, n, callCfgFor))
                    Act(Icons.Outlined.Link, stringResource(R.string.guests_url_cfg_desc), CallCfgSelected(k, n, urlCfgFor))
                    Act(Icons.Outlined.Tune, stringResource(R.string.guests_automation_desc), GuestTplSelected(k, n, guestTplFor))
                }
                // Lists only the BLE objects that Prefs records as shared to this key.
                for (b in AppState.bleObjects.filter { Prefs.isBleSharedToKey(k.id, it.id) }) Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(b.label, Modifier.weight(1f))
                    Act(Icons.Outlined.Timer, "Token lifetime", BleTtlSelected(k, b, bleTtlFor))
                    Act(Icons.Outlined.Tune, stringResource(R.string.guests_automation_desc), GuestBleTplSelected(k, b, guestBleTplFor))
                }
                // Lists every id in numberIds, including any without a host number row, with each
                // label built by GuestStreamLabel.
                if (k.numberIds.isNotEmpty()) Text(
                    stringResource(R.string.stream_enable) + ": " + k.numberIds.joinToString(" ", transform = GuestStreamLabel(k)),
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    // The three share actions exist only while keyUrl can build a link.
                    keyUrl(k)?.let { url ->
                        Act(Icons.Outlined.QrCode, stringResource(R.string.guests_share_qr_title), SetSecureShareAction(url, secureShare))
                        Act(Icons.Outlined.ContentCopy, stringResource(R.string.guests_copy_key_desc), CopyKeyUrlAction(ctx, url, snack, copiedMsg))
                        // The welcome text is read from Prefs when the card composes and passed
                        // with the link.
                        Act(Icons.Outlined.Share, stringResource(R.string.guests_share_chooser), ShareKeyUrlAction(ctx, Prefs.getKeyWelcome(k.id), url))
                    }
                    Act(Icons.Outlined.Email, stringResource(R.string.msg_send_icon_desc), SetMessageKeyAction(k, messageKey))
                    // Resend does nothing when no k_guest is stored.
                    Act(Icons.Outlined.Sync, "Resend") {
                        // Runs on IO in the screen's coroutine scope, which is cancelled when
                        // GuestsScreen leaves composition. Any failure inside GuestKeyResend is
                        // discarded.
                        Prefs.getKeyGuestKey(k.id)?.let { kg -> scope.launch(Dispatchers.IO) { GuestKeyResend(kg, k, k.id)() } }
                    }
                    Act(Icons.Outlined.Edit, stringResource(R.string.guests_edit_desc), OpenKeyEditor(k, editingKey))
                    // Cloning runs through LaunchGuestKeyCreation with this key and reports with
                    // clonedMsg.
                    Act(Icons.Outlined.FileCopy, stringResource(R.string.guests_clone_desc), LaunchGuestKeyCreation(scope, k, snack, clonedMsg))
                    Act(Icons.Outlined.DeleteOutline, stringResource(R.string.btn_delete), AskDeleteKeyAction(k, confirmDeleteKey))
                }
            }
        }
    }

    // Dismissing only hides the sheet and leaves the draft values as they are.
    if (showAddSheet.value) ModalBottomSheet(onDismissRequest = { showAddSheet.value = false }) {
        // Rebuilt on each recomposition of the sheet from the current draft states. The per-number
        // and per-BLE config buttons all share it.
        val autoCreateDraft = AutoCreateDraft(draftKeyId, newKeyNumbers, newKeyLabel, defaultName, newKeyWelcome, newKeyBles, newKeyNativeOnly)
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(newKeyLabel.value, NewKeyLabelInput(newKeyLabel), Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.guests_name_label)) }, singleLine = true)
            OutlinedTextField(newKeyWelcome.value, NewKeyWelcomeInput(newKeyWelcome), Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.guests_welcome_label)) })
            // One switch per host number. Its call-config and automation buttons sit beside the
            // switch and do not toggle it.
            for (n in AppState.hostNumbers) SwitchRow(n.label, n.id in newKeyNumbers.value, HostNumberToggle(n, newKeyNumbers)) {
                Act(Icons.Outlined.Call, stringResource(R.string.guests_call_cfg_desc), HostNumberCallConfig(autoCreateDraft, n, callCfgFor))
                Act(Icons.Outlined.Tune, stringResource(R.string.guests_automation_desc), HostNumberGuestTemplate(autoCreateDraft, n, guestTplFor))
            }
            // BleToggle receives draftKeyId along with the selected set.
            for (b in AppState.bleObjects) SwitchRow(b.label, b.id in newKeyBles.value, BleToggle(b, newKeyBles, draftKeyId)) {
                Act(Icons.Outlined.Timer, "Token lifetime", BleTtlConfig(autoCreateDraft, b, bleTtlFor))
                Act(Icons.Outlined.Tune, stringResource(R.string.guests_automation_desc), BleGuestTemplate(autoCreateDraft, b, guestBleTplFor))
            }
            // The row and the Switch have separate handlers, NativeOnlyToggle and
            // NativeOnlySwitch, so either one changes the flag.
            Row(Modifier.fillMaxWidth().clickable(onClick = NativeOnlyToggle(newKeyNativeOnly)), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.guests_native_only), Modifier.weight(1f))
                Switch(newKeyNativeOnly.value, NativeOnlySwitch(newKeyNativeOnly))
            }
            // Values are copied on the main thread before launching, so the IO work sees one fixed
            // snapshot. The welcome text is trimmed, and a blank label becomes defaultName. For
            // example, a label of "  " and a welcome of " hi " give defaultName and "hi".
            Button(onClick = {
                val draftId = draftKeyId.value
                val ids = newKeyNumbers.value.toList()
                val welcome = newKeyWelcome.value.trim()
                val label = newKeyLabel.value.ifBlank { defaultName }
                val bles = newKeyBles.value.toList()
                scope.launch(Dispatchers.IO) {
                    // The sheet is not closed here. showAddSheet, secureShare and the draft states
                    // go to createGuestKey together with the copied values.
                    createGuestKey(draftId, ids, welcome, label, bles, newKeyNativeOnly, newKeyLabel, newKeyWelcome,
                        newKeyNumbers, newKeyBles, draftKeyId, showAddSheet, secureShare)
                }
            }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.settings_add_key)) }
        }
    }

    editingKey.value?.let { k ->
        val editNums = remember(k) { mutableStateOf(k.numberIds.toSet()) }
        val editLabel = remember(k) { mutableStateOf(k.label) }
        // Only numbers already on the key get a stream entry. A number switched on during the edit
        // has no entry, so its stream switch reads false until it is toggled.
        val editStream = remember(k) { mutableStateOf(k.numberIds.associateWith { Prefs.getAllowGuestStream(k.id, it) }) }
        // The starting BLE selection is every BLE object that Prefs records as shared to this key.
        val editBles = remember(k) { mutableStateOf(AppState.bleObjects.filter { Prefs.isBleSharedToKey(k.id, it.id) }.map { it.id }.toSet()) }
        // The welcome text is loaded from Prefs, not from HostKeyInfo.
        val editWelcome = remember(k) { mutableStateOf(Prefs.getKeyWelcome(k.id)) }
        ModalBottomSheet(onDismissRequest = { setEditingKey(editingKey, null) }) {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(editLabel.value, EditLabelChanged(editLabel), Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.guests_name_label)) }, singleLine = true)
                OutlinedTextField(editWelcome.value, EditWelcomeChanged(editWelcome), Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.guests_welcome_label)) })
                for (n in AppState.hostNumbers) SwitchRow(n.label, n.id in editNums.value, EditNumberToggled(n, editNums)) {
                    // The stream switch appears only beside numbers that are currently switched
                    // on.
                    if (n.id in editNums.value) Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.stream_enable)); Switch(editStream.value[n.id] == true, EditStreamToggled(n, editStream))
                    }
                }
                for (b in AppState.bleObjects) SwitchRow(b.label, b.id in editBles.value, EditBleToggled(b, editBles))
                // Saving goes through GuestKeySaveAction, which receives every edit state and
                // editingKey.
                Button(GuestKeySaveAction(k, scope, editNums, editLabel, editStream, editBles, editWelcome, editingKey), Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.btn_save))
                }
            }
        }
    }

    secureShare.value?.let { url ->
        Dialog(onDismissRequest = { secureShare.value = null }) {
            // The surface is white with black text whatever the theme, so the QR code keeps a
            // light background.
            Surface(color = Color.White, shape = RoundedCornerShape(16.dp)) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    GuestsShareQrContent(url, secureShare)()
                    Text(url, Modifier.padding(horizontal = 16.dp), color = Color.Black, style = MaterialTheme.typography.bodySmall)
                    Row {
                        TextButton(onClick = { ClipboardCopier(ctx, snack, copiedMsg)("Entrixy key", url) }) {
                            Text(stringResource(R.string.guests_copy_key_desc))
                        }
                        TextButton(ShareTextAction(ctx, url)) { Text(stringResource(R.string.guests_share_chooser)) }
                    }
                }
            }
        }
    }

    // k is the key that the card's delete button placed in confirmDeleteKey. Dismiss and Cancel
    // both go through ClearConfirmDeleteKey.
    confirmDeleteKey.value?.let { k ->
        AlertDialog(
            onDismissRequest = ClearConfirmDeleteKey(confirmDeleteKey),
            title = { Text(stringResource(R.string.confirm_delete_guest_title)) },
            text = { Text(stringResource(R.string.confirm_delete_guest_text, k.label)) },
            confirmButton = { TextButton(ConfirmDeleteKeyAction(k, scope, confirmDeleteKey)) { Text(stringResource(R.string.btn_delete)) } },
            dismissButton = { TextButton(ClearConfirmDeleteKey(confirmDeleteKey)) { Text(stringResource(R.string.btn_cancel)) } },
        )
    }

    // The text starts from the stored welcome and is remembered against the key it belongs to.
    messageKey.value?.let { k ->
        val text = remember(k) { mutableStateOf(Prefs.getKeyWelcome(k.id)) }
        ModalBottomSheet(onDismissRequest = { messageKey.value = null }) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.msg_send_title), style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(text.value, EditWelcomeChanged(text), Modifier.fillMaxWidth(),
                    placeholder = { Text(stringResource(R.string.msg_send_placeholder)) })
                // The sheet closes first, and the trimmed text is stored as the welcome before the
                // resend starts. That order matters because GuestKeyMessageResend rebuilds the
                // bundle from Prefs.getKeyWelcome. Without a k_guest, the text is only saved on
                // this phone.
                Button(onClick = {
                    // The message is the key's welcome text; it reaches the holder in the key's bundle.
                    messageKey.value = null
                    Prefs.setKeyWelcome(k.id, text.value.trim())
                    Prefs.getKeyGuestKey(k.id)?.let { kg -> scope.launch(Dispatchers.IO) { GuestKeyMessageResend(kg, k, k.id)() } }
                }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.msg_send_button)) }
            }
        }
    }

    // If the number is no longer in hostNumbers, the call editor falls back to type "call".
    callCfgFor.value?.let { (kid, nid, label) ->
        GuestCallEditor(kid, nid, label, AppState.hostNumbers.firstOrNull { it.id == nid }?.type ?: "call") { callCfgFor.value = null }
    }
    urlCfgFor.value?.let { (kid, nid, label) -> GuestUrlEditor(kid, nid, label) { urlCfgFor.value = null } }
    // Number automation passes no BLE id.
    guestTplFor.value?.let { (kid, nid, label) ->
        RuleEditorSheet(keyId = kid, numId = nid, bleId = null, isIncoming = false, title = label) { guestTplFor.value = null }
    }
    // BLE automation passes the BLE id both as numId and as bleId.
    guestBleTplFor.value?.let { (kid, bid, label) ->
        RuleEditorSheet(keyId = kid, numId = bid, bleId = bid, isIncoming = false, title = label) { guestBleTplFor.value = null }
    }
    // indexOf gives -1 for a stored lifetime that is not one of the levels, and that is coerced to
    // 0, the one-hour level. For example, 86400 gives index 2, while 7200 gives -1 and becomes 0.
    bleTtlFor.value?.let { (kid, bid, label) ->
        val idx = remember(kid, bid) { mutableStateOf(BLE_TTL_LEVELS.indexOf(Prefs.getBleTokenTtl(kid, bid)).coerceAtLeast(0)) }
        ModalBottomSheet(onDismissRequest = { bleTtlFor.value = null }) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 32.dp)) {
                Text("$label: ${ttlText(BLE_TTL_LEVELS[bleTokenTtlIndex(idx)])}", style = MaterialTheme.typography.titleMedium)
                // With five levels, steps = 3 interior stops on a 0..4 range, which gives exactly
                // one slider position per level. BleTokenTtlSliderListener receives the key, the
                // BLE id and the index state.
                Slider(bleTokenTtlIndex(idx).toFloat(), BleTokenTtlSliderListener(kid, bid, idx),
                    valueRange = 0f..BLE_TTL_LEVELS.lastIndex.toFloat(), steps = BLE_TTL_LEVELS.size - 2)
            }
        }
    }
}
