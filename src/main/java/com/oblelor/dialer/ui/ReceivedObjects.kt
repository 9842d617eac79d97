/*
 * Lists the received keys, each under its host's label with a delete button, followed by that
 * key's numbers as draggable cards and its BLE locks as fixed cards. Number cards follow the
 * global action order from AppState.computeActions. A drag goes through moveActionKey, which
 * rewrites Prefs.actionOrder and bumps AppState.actionOrderVersion. Adding a key goes through
 * processKey, which checks the input, stores the key, fetches and applies its bundle on an IO
 * thread and then updates the shared state. The rule editors show after the column whenever
 * guestAutoFor or guestBleAutoFor, which are handed to the rows, holds an object.
 */
package com.oblelor.dialer.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DragIndicator
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblelor.dialer.R
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.GuestBleObject
import com.oblelor.dialer.data.IncomingMessage
import com.oblelor.dialer.host.HostService
import com.oblelor.dialer.net.Api
import com.oblelor.dialer.store.Crypto
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.store.Vault
import com.oblelor.dialer.ui.components.clickableNoRipple
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sh.calvin.reorderable.ReorderableColumn

/** Tab 1, below the own objects: the objects of received keys, and adding a key. */
@Composable
fun ReceivedObjects(snack: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val addKeyOpen = remember { mutableStateOf(false) }
    val installHintOpen = remember { mutableStateOf(false) }
    val pasteKey = remember { mutableStateOf("") }
    // A copy of Prefs.guestKeys, refreshed after a key is added or removed; processKey checks
    // duplicates against it.
    val keys = remember { mutableStateOf(Prefs.guestKeys) }
    val tplBump = remember { mutableStateOf(0) }
    // The local key id, number id and title of the number whose rule editor is open; null for
    // none.
    val guestAutoFor = remember { mutableStateOf<Triple<Int, Int, String>?>(null) }
    // No ids: no rule editor open.
    val guestBleAutoFor = remember { mutableStateOf(Triple<Int?, Int?, String>(null, null, "")) }
    // Label overrides are read from Prefs; their writers bump this.
    AppState.overridesVersion.value
    // The cards' order (Prefs.actionOrder), without hidden objects.
    val order = AppState.computeActions().map { it.key }
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.settings_received_objects), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = { addKeyOpen.value = true }) { Text(stringResource(R.string.add_key_title)) }
        }
        // key(g.localId) keeps each host's remembered dialog flag with that host when the list
        // changes.
        for (g in AppState.guests) key(g.localId) {
            val removeOpen = remember { mutableStateOf(false) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(g.hostLabel, Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
                IconButton(onClick = { removeOpen.value = true }) { Icon(Icons.Outlined.Delete, stringResource(R.string.guest_delete_title)) }
            }
            // Only numbers whose key is in the order get a card, and they appear in that order;
            // host key 2 with number 5 has the key "g2n5".
            val rows = order.mapNotNull { k -> g.numbers.firstOrNull { k == "g${g.localId}n${it.id}" } }
            // Only this host's row keys are passed, so a drag moves them within their own slots of
            // the order.
            ReorderableColumn(rows, onSettle = { from, to -> moveActionKey(rows.map { "g${g.localId}n${it.id}" }, from, to) }) { _, info, _ ->
                val reorderScope = this
                key(info.id) {
                    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        GuestRowContent("g${g.localId}n${info.id}", reorderScope, ctx, snack, info, g, tplBump, guestAutoFor)
                    }
                }
            }
            // BLE locks keep AppState's order and are not draggable.
            for (gb in AppState.guestBleObjects.filter { it.localKeyId == g.localId }) key("b${gb.bleId}") {
                GuestBleRow(gb, ctx, snack, guestBleAutoFor)
            }
            // Confirming clears the key from Prefs and AppState, refreshes keys and then closes
            // the dialog.
            if (removeOpen.value) {
                // Read here because stringResource needs composition and the click handler can't
                // call it.
                val removedMsg = stringResource(R.string.add_key_removed)
                AlertDialog(
                    onDismissRequest = DeleteCancelAction(removeOpen),
                    confirmButton = {
                        TextButton(onClick = {
                            Prefs.removeGuestKey(g.localId); AppState.removeGuest(g.localId)
                            keys.value = Prefs.guestKeys; removeOpen.value = false; snack(removedMsg)
                        }) { Text(stringResource(R.string.guest_delete_confirm)) }
                    },
                    dismissButton = { DeleteDismissButton(removeOpen)() },
                    title = { Text(stringResource(R.string.guest_delete_title)) },
                    text = { Text(stringResource(R.string.guest_delete_warning)) },
                )
            }
        }
    }
    // No BLE id and isIncoming true select the rules of a received number; closing bumps tplBump.
    guestAutoFor.value?.let { (lid, nid, title) ->
        RuleEditorSheet(keyId = lid, numId = nid, bleId = null, isIncoming = true, title = title) { guestAutoFor.value = null; tplBump.value++ }
    }
    // The editor shows only when both ids are set; closing resets both to null.
    guestBleAutoFor.value.let { (lid, bid, title) ->
        if (lid != null && bid != null) RuleEditorSheet(keyId = lid, numId = bid, bleId = bid, isIncoming = true, title = title) {
            guestBleAutoFor.value = Triple(null, null, "")
        }
    }
    if (addKeyOpen.value) {
        // The messages are resolved here in composition and handed on to processKey, which runs
        // outside it.
        val invalidMsg = stringResource(R.string.add_key_invalid)
        val ownMsg = stringResource(R.string.add_key_own)
        val alreadyMsg = stringResource(R.string.add_key_already)
        val addedMsg = stringResource(R.string.add_key_added)
        AlertDialog(
            onDismissRequest = { addKeyOpen.value = false },
            title = { Text(stringResource(R.string.add_key_title)) },
            text = {
                Column {
                    OutlinedTextField(pasteKey.value, PasteKeyChangeHandler(pasteKey), Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.add_key_label)) })
                    // installHintOpen is handed to the scan handler; the dialog at the end of this
                    // function shows whenever it is true.
                    TextButton(onClick = ScanKeyClick(ctx, installHintOpen, snack, invalidMsg, ownMsg, scope, pasteKey, addKeyOpen, alreadyMsg, addedMsg, keys)) {
                        Icon(Icons.Outlined.QrCodeScanner, null)
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.add_key_scan))
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    processKey(snack, invalidMsg, ownMsg, ctx, scope, pasteKey, addKeyOpen, alreadyMsg, addedMsg, keys, pasteKey.value)
                }) { Text(stringResource(R.string.btn_add)) }
            },
            dismissButton = { TextButton(onClick = { addKeyOpen.value = false }) { Text(stringResource(R.string.btn_cancel)) } },
        )
    }
    // This dialog only explains and closes; it starts nothing.
    if (installHintOpen.value) AlertDialog(
        onDismissRequest = { installHintOpen.value = false },
        title = { Text(stringResource(R.string.add_key_scan_install_title)) },
        text = { Text(stringResource(R.string.add_key_scan_install_body)) },
        confirmButton = { TextButton(onClick = { installHintOpen.value = false }) { Text(stringResource(R.string.btn_ok)) } },
    )
}

/** A received BLE lock: its name, and when opened its rename and rule buttons (GuestBleRenameRow). */
@Composable
private fun GuestBleRow(gb: GuestBleObject, ctx: Context, snack: (String) -> Unit, guestBleAutoFor: MutableState<Triple<Int?, Int?, String>>) {
    // The action key of a received lock is "gb" plus the local key id, then "b" plus the BLE id,
    // so key 2 and lock 9 give "gb2b9"; the composition key "b9" used by the caller is separate
    // from it.
    val actionKey = "gb${gb.localKeyId}b${gb.bleId}"
    val rowOpen = remember { mutableStateOf(false) }
    val renameOpen = remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(14.dp)) {
            Row(Modifier.fillMaxWidth().clickableNoRipple(onClick = ToggleRowOpen(rowOpen)), verticalAlignment = Alignment.CenterVertically) {
                ObjectAvatarBadge(key = actionKey, ctx = ctx, snack = snack, compact = true)
                Spacer(Modifier.width(12.dp))
                // The override comes first, then the lock's own label, and a fixed text only when
                // that label is blank.
                Text(Prefs.getOverride(actionKey).first ?: gb.label.ifBlank { "BLE-объект" }, Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                Icon(if (rowOpen.value) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, null)
            }
            // GuestBleRenameRow's Content runs with that object as its receiver, inside the
            // animated part.
            AnimatedVisibility(rowOpen.value) { with(GuestBleRenameRow(renameOpen, gb, guestBleAutoFor)) { Content() } }
        }
    }
    if (renameOpen.value) {
        // Remembered inside the if, so it is forgotten when the dialog closes and each opening
        // starts from the current override or label.
        val name = remember { mutableStateOf(Prefs.getOverride(actionKey).first ?: gb.label) }
        AlertDialog(
            onDismissRequest = CloseRenameAction(renameOpen),
            confirmButton = { GuestBleRenameSaveButton(actionKey, renameOpen, name) },
            dismissButton = { GuestBleRenameCancelButton(renameOpen) },
            title = { Text(stringResource(R.string.guest_edit_title)) },
            text = { GuestBleRenameNameField(name) },
        )
    }
}

/** The drag handle of a received row. */
internal fun dragHandleIcon(): @Composable () -> Unit = { Icon(Icons.Outlined.DragIndicator, stringResource(R.string.cd_drag_handle)) }

/** A dragged row keeps its new place: the rows' keys fill their own slots of the action order in the new order. */
internal fun moveActionKey(keys: List<String>, from: Int, to: Int) {
    // The moved keys in their new order, handed out one at a time: [a, b, c] with from 0 and to 2
    // gives [b, c, a].
    val moved = keys.toMutableList().apply { add(to, removeAt(from)) }.iterator()
    // The saved order plus any current action not yet in it, with duplicates dropped, so every
    // shown key has a slot.
    val order = (Prefs.actionOrder + AppState.computeActions().map { it.key }).distinct()
    // Keys outside the dragged list keep their slots, and each slot of a listed key takes the next
    // moved key: order [h1, a, x, b, c] with moved [b, c, a] becomes [h1, b, x, c, a].
    Prefs.actionOrder = order.map { if (it in keys) moved.next() else it }
    // Makes ObjectsScreen re-sort with the new order.
    AppState.actionOrderVersion.value++
}

/**
 * Adds a pasted or scanned key: reads it (Vault.parseKeyInput), opens its bundle from the owner's
 * server, stores it as a received key and shows the owner's welcome text.
 */
internal fun processKey(
    snack: (String) -> Unit, invalidMsg: String, ownMsg: String, ctx: Context, scope: CoroutineScope,
    pasteKey: MutableState<String>, addKeyOpen: MutableState<Boolean>, alreadyMsg: String, addedKeyMsg: String,
    keys: MutableState<List<Prefs.GuestKey>>, raw: String,
) {
    // Input that Vault can't read, whether it says so or throws, is an invalid key.
    val parsed = runCatching { Vault.parseKeyInput(raw) }.getOrNull() ?: return snack(invalidMsg)
    // A key from one of this device's own hosts, matched on userKey, is refused.
    if (AppState.hostKeys.any { it.userKey == parsed.userKey }) return snack(ownMsg)
    // So is a key that has already been received.
    if (keys.value.any { it.key == parsed.userKey }) return snack(alreadyMsg)
    // The checks above run at once on the caller's thread; storing and fetching happen in this
    // coroutine.
    scope.launch {
        val (g, welcome) = withContext(Dispatchers.IO) {
            // The key is stored before the bundle is fetched; kGuest, when present, is kept
            // base64url-encoded.
            val g = Prefs.addGuestKey(parsed.userKey, parsed.kGuest?.let { Crypto.base64UrlEncode(it) })
            // A failed fetch leaves the bundle null, and the key stays stored.
            val bundle = runCatching { Api.keyBundle(g.key) }.getOrNull()
            // There is a welcome text only when the input held kGuest; ingestGuestBundle may
            // receive a null bundle.
            val welcome = parsed.kGuest?.let { Vault.ingestGuestBundle(g.localId, g.key, it, bundle) }
            // A failure to save the numbers is dropped.
            bundle?.let { runCatching { HostService.saveGuestNumbers(g, it) } }
            g to welcome
        }
        // Back on the scope's context, the list, AppState and the dialog are updated only once the
        // IO work has finished, so the dialog stays open meanwhile.
        keys.value = Prefs.guestKeys
        AppState.reload()
        pasteKey.value = ""
        addKeyOpen.value = false
        // Empty when the new key isn't found in the refreshed list.
        val host = keys.value.firstOrNull { it.localId == g.localId }?.hostLabel ?: ""
        // The owner's welcome text is shown as an incoming message under the host's label.
        if (welcome != null) AppState.incomingMessage.value = IncomingMessage(host, welcome)
        snack(addedKeyMsg)
    }
}
