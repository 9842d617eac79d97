/*
 * Builds the own-objects tab: host numbers and BLE locks are merged into one list ordered by the
 * saved action order, drawn as draggable cards, and followed by the received objects. The dialog
 * states are remembered here and handed to the row composables. After the column, the screen shows
 * the sheet or dialog whose state holds an object and clears that state when it closes. Reads of
 * AppState.overridesVersion and actionOrderVersion make the screen recompose after a label, avatar
 * or order change. Deleting a BLE lock removes it locally at once and then asks the server on an
 * IO thread.
 */
package com.oblelor.dialer.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblelor.dialer.R
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.BleObject
import com.oblelor.dialer.data.HostNumberInfo
import com.oblelor.dialer.net.Api
import com.oblelor.dialer.store.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sh.calvin.reorderable.ReorderableColumn

/** A small dialog: title, text, a confirm and a cancel button. */
@Composable
private fun AskDialog(title: String, text: String, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit) = AlertDialog(
    onDismissRequest = onDismiss, title = { Text(title) }, text = { Text(text) },
    confirmButton = { TextButton(onConfirm) { Text(confirm) } },
    dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.btn_cancel)) } },
)

/** The rename dialog of an action key: the label override, blank for none. */
@Composable
internal fun RenameDialog(actionKey: String, label: String, onClose: () -> Unit) {
    // Starts true, so the dialog shows as soon as RenameDialog enters composition.
    val renameOpen = remember { mutableStateOf(true) }
    // Set once from the label override or the given label; a later change of the override doesn't
    // reset what is being typed.
    val name = remember { mutableStateOf(Prefs.getOverride(actionKey).first ?: label) }
    // onClose runs in SideEffect, after the composition is applied rather than during it; the
    // caller in this file then clears its id, which drops the dialog.
    if (!renameOpen.value) { SideEffect(onClose); return }
    AlertDialog(
        onDismissRequest = CloseRenameAction(renameOpen), title = { Text(stringResource(R.string.edit_label)) },
        text = { RenameTextField(name) },
        confirmButton = { RenameSaveButton(actionKey, renameOpen, name) }, dismissButton = { RenameCancelButton(renameOpen) },
    )
}

/** Info about an own BLE lock: its device, threshold, last signal and what its adverts report. */
@Composable
private fun BleInfoDialog(b: BleObject, onClose: () -> Unit) {
    // Null when no advert has been recorded for the device; listOfNotNull then drops the battery
    // line.
    val adv = AppState.bleInfoByDid[b.ownerDeviceId]
    // A lastSeenAt of 0 means the lock was never seen, which gives the not-paired text instead of
    // a time and signal.
    val lines = listOfNotNull(
        "Device: ${b.ownerDeviceId}", "Threshold: ${b.rssiThreshold} dBm (${rssiToMeters(b.rssiThreshold)})",
        if (b.lastSeenAt > 0) "Last seen: ${java.text.DateFormat.getDateTimeInstance().format(java.util.Date(b.lastSeenAt))}, ${b.lastSeenRssi} dBm" else stringResource(R.string.ble_not_paired_yet),
        adv?.let { "Battery: ${it.batteryPercent}%, firmware ${it.fwMajor}.${it.fwMinor}, model ${it.hwModel}" },
    )
    // A blank label gives the title "BLE".
    AlertDialog(onDismissRequest = onClose, title = { Text(b.label.ifBlank { "BLE" }) }, text = { Text(lines.joinToString("\n")) },
        confirmButton = { TextButton(onClose) { Text(stringResource(R.string.btn_close)) } })
}

/** A new device's key and secret, shown once; kept here so a switch to tab 0 after the first add doesn't lose them. */
private val shownCreds = mutableStateOf<Pair<String, String>?>(null)

/** Tab 1: own and received objects. */
@Composable
fun ObjectsScreen(snack: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val showAdd = remember { mutableStateOf(false) }
    // Bumped when a rule editor closes; the rows receive it.
    val tplBump = remember { mutableStateOf(0) }
    // Null means no edit sheet is open; the next two likewise hold the number whose rule editor or
    // delete question is open.
    val editNumberId = remember { mutableStateOf<Int?>(null) }
    val ownerAutoForNum = remember { mutableStateOf<HostNumberInfo?>(null) }
    val confirmDeleteNumber = remember { mutableStateOf<HostNumberInfo?>(null) }
    // BLE dialogs: the lock's id, 0 for none.
    val editBleId = remember { mutableStateOf(0) }
    val infoBleId = remember { mutableStateOf(0) }
    val deleteBleId = remember { mutableStateOf(0) }
    val ownerAutoForBle = remember { mutableStateOf<BleObject?>(null) }
    // Each card's expanded flag by action key, kept across recompositions so a row stays open
    // after it is moved.
    val rowsOpen = remember { HashMap<String, MutableState<Boolean>>() }
    // Only the reads matter: they recompose the screen on a changed override or order, and
    // moveActionKey bumps the second counter.
    AppState.overridesVersion.value
    AppState.actionOrderVersion.value
    // Maps each key to its position in the saved order: ["b3", "h1"] gives b3 at 0 and h1 at 1.
    val order: Map<Any?, Int> = Prefs.actionOrder.withIndex().associate { it.value to it.index }
    // Own numbers come first, then BLE locks; each is paired with its key and sorted by
    // SortedByKeyComparator over that map.
    val items = (AppState.hostNumbers.map { ObjItem.Own(it) } + AppState.bleObjects.map { ObjItem.Ble(it) })
        .map { it.key to it }.sortedWith(SortedByKeyComparator<ObjItem>(order)).map { it.second }
    // Taken once per composition: a lock last seen 7000 ms before now counts as recently seen
    // (under 10000), while one never seen (lastSeenAt 0) never does.
    val now = System.currentTimeMillis()

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.settings_section_own), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Button({ showAdd.value = true }) {
                Icon(Icons.Filled.Add, null); Spacer(Modifier.width(4.dp)); Text(stringResource(R.string.settings_add_object))
            }
        }
        // The reorderable column below is still composed, just with no rows.
        if (items.isEmpty()) Text(stringResource(R.string.settings_no_objects), Modifier.padding(vertical = 12.dp))
        // A dragged row takes its place in the saved action order, among the own rows' slots.
        ReorderableColumn(items, onSettle = { from, to -> moveActionKey(items.map { it.key }, from, to) }) { _, item, _ ->
            val handle = this
            // Keyed by action key, so a row's open state moves with it when the order changes.
            val rowOpen = rowsOpen.getOrPut(item.key) { mutableStateOf(false) }
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                // Any other ObjItem kind leaves the card empty.
                when (item) {
                    is ObjItem.Own -> SettingsNumberRow(rowOpen, handle, item.n, ctx, snack, Prefs.getNumberHangup(item.n.id),
                        tplBump, editNumberId, ownerAutoForNum, confirmDeleteNumber)
                    is ObjItem.Ble -> SettingsBleRowContent(rowOpen, handle, item.b, ctx, snack,
                        item.b.lastSeenAt > 0L && now - item.b.lastSeenAt < 10000L, tplBump, editBleId, ownerAutoForBle, infoBleId, deleteBleId)
                    else -> {}
                }
            }
        }
        // Received objects share this scrolling column.
        ReceivedObjects(snack)
    }

    // On success the sheet closes and the new key and secret go into shownCreds.
    if (showAdd.value) AddObjectSheet(
        onDismiss = { showAdd.value = false },
        onCreated = { creds -> showAdd.value = false; shownCreds.value = creds; snack(ctx.getString(R.string.add_object_added)) },
        onError = snack,
    )
    // Shown for as long as shownCreds holds a pair.
    shownCreds.value?.let { (k, s) ->
        AlertDialog(onDismissRequest = ClearDeviceCreds(shownCreds), title = { Text(stringResource(R.string.add_object_type_device)) },
            text = { Text("Key: $k\nSecret: $s") }, confirmButton = { TextButton(ClearDeviceCreds(shownCreds)) { Text(stringResource(R.string.btn_done)) } })
    }
    // If the number is no longer in AppState.hostNumbers, no sheet is shown.
    editNumberId.value?.let { id ->
        AppState.hostNumbers.firstOrNull { it.id == id }?.let { EditObjectSheet(it, snack) { editNumberId.value = null } }
    }
    // Own numbers' labels are overridden under "h" plus the id, so number 7 reads "h7".
    confirmDeleteNumber.value?.let { n ->
        AskDialog(stringResource(R.string.confirm_delete_object_title), stringResource(R.string.confirm_delete_object_text, Prefs.getOverride("h${n.id}").first ?: n.label),
            stringResource(R.string.btn_delete), DeleteNumberAction(n, scope, confirmDeleteNumber), ClearDeleteConfirmation(confirmDeleteNumber))
    }
    // keyId 0 and no BLE id mean an own number's rules; closing bumps tplBump.
    ownerAutoForNum.value?.let { n ->
        RuleEditorSheet(0, n.id, null, false, Prefs.getOverride("h${n.id}").first ?: n.label) { ownerAutoForNum.value = null; tplBump.value++ }
    }
    // A lock's id goes in as both numId and bleId.
    ownerAutoForBle.value?.let { b ->
        RuleEditorSheet(0, b.id, b.id, false, Prefs.getOverride("b${b.id}").first ?: b.label) { ownerAutoForBle.value = null; tplBump.value++ }
    }
    // Each of these shows only while its id matches a lock still in AppState.bleObjects.
    AppState.bleObjects.firstOrNull { it.id == editBleId.value }?.let { b -> RenameDialog("b${b.id}", b.label) { editBleId.value = 0 } }
    AppState.bleObjects.firstOrNull { it.id == infoBleId.value }?.let { b -> BleInfoDialog(b) { infoBleId.value = 0 } }
    AppState.bleObjects.firstOrNull { it.id == deleteBleId.value }?.let { b ->
        AskDialog(stringResource(R.string.confirm_delete_object_title), stringResource(R.string.confirm_delete_object_text, Prefs.getOverride("b${b.id}").first ?: b.label),
            stringResource(R.string.btn_delete), {
                // The dialog is closed and the lock removed from memory and Prefs before the
                // server call, so the list updates at once.
                deleteBleId.value = 0
                AppState.bleObjects.removeAll { it.id == b.id }
                Prefs.removeBleObject(b.id)
                // On failure, including a missing device id or secret, only the error snack is set
                // and the local removal stays; the object key is dropped only after the server
                // delete has succeeded.
                scope.launch(Dispatchers.IO) {
                    runCatching { Api.numberDelete(Prefs.deviceId!!, Prefs.deviceSecret!!, b.id); Prefs.removeObjectKey(b.id) }
                        .onFailure { AppState.errorSnack.value = R.string.network_error }
                }
            }, { deleteBleId.value = 0 })
    }
}
