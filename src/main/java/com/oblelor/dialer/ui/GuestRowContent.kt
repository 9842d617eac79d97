/*
 * Draws one guest-owned action row in a reorderable list. The row has a header (drag handle,
 * avatar badge, display name, source icon and condition chips), an expandable action panel and two
 * dialogs. Tapping the header flips an expanded flag, which shows RenameDeleteActions; that panel
 * sets the editing or removed flag, and each flag opens its own AlertDialog. All three flags are
 * remembered per actionKey. The incoming template is cached and re-read only when tplBump's value
 * changes, so whoever saves a template must bump tplBump for the chips to update.
 */
package com.oblelor.dialer.ui

import android.content.Context
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblelor.dialer.R
import com.oblelor.dialer.data.GuestNumberInfo
import com.oblelor.dialer.data.GuestState
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.ui.components.clickableNoRipple
import com.oblelor.dialer.ui.theme.errRed
import sh.calvin.reorderable.ReorderableScope

/**
 * Every remembered flag below is keyed on actionKey, so a row that is reused for another key
 * starts collapsed with both dialogs closed. guestAutoFor is not read here; it is only handed on
 * to RenameDeleteActions.
 */
@Composable
internal fun ColumnScope.GuestRowContent(
    actionKey: String,
    reorderScope: ReorderableScope,
    ctx: Context,
    snack: (String) -> Unit,
    info: GuestNumberInfo,
    guest: GuestState,
    tplBump: MutableState<Int>,
    guestAutoFor: MutableState<Triple<Int, Int, String>?>
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The flag is keyed on actionKey, so a reused row does not carry over another key's
        // expansion.
        val expanded = remember(actionKey) { mutableStateOf(false) }
        // The toggle lambda is remembered against the state object, so clickableNoRipple gets the
        // same instance on every recomposition while that object stays the same.
        val onToggle = remember(expanded) { { expanded.value = !expanded.value } }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickableNoRipple(onClick = onToggle),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // draggableHandle is a member extension of ReorderableScope, so it resolves only
            // inside this with block. The IconButton's empty onClick means the button is only the
            // drag target.
            with(reorderScope) {
                IconButton(
                    onClick = {},
                    modifier = Modifier.draggableHandle(),
                    content = dragHandleIcon()
                )
            }
            ObjectAvatarBadge(
                key = actionKey,
                ctx = ctx,
                snack = snack,
                compact = true
            )
            Spacer(Modifier.width(12.dp))
            // A non-null first element of the override pair replaces info.label. It is read again
            // on every recomposition, so a saved rename shows on the next redraw.
            val displayName = Prefs.getOverride(actionKey).first ?: info.label
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = displayName,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall
                )
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val type = info.type
                    // "webhook" maps to Link and "device" maps to Memory. Any other value,
                    // including an unknown or empty type, falls back to Phone.
                    val imageVector = if (type == "webhook") {
                        Icons.Outlined.Link
                    } else if (type == "device") {
                        Icons.Outlined.Memory
                    } else {
                        Icons.Outlined.Phone
                    }
                    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
                    Icon(imageVector, null, Modifier.size(12.dp), onSurfaceVariant)
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = stringResource(R.string.action_source_guest),
                        color = onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // The camera icon appears only when a snapshot exists, is enabled and has a
                    // non-blank url. This lookup is not remembered, so it runs on each
                    // recomposition.
                    val incomingCfg = Prefs.getIncomingSnapshot(guest.localId, info.id)
                    if (incomingCfg != null) {
                        if (incomingCfg.enabled) {
                            if (incomingCfg.url.isNotBlank()) {
                                Spacer(Modifier.width(8.dp))
                                Icon(Icons.Outlined.Videocam, null, Modifier.size(16.dp), onSurfaceVariant)
                            }
                        }
                    }
                    // Re-read the template whenever tplBump changes
                    val incTemplate = remember(guest.localId, info.id, tplBump.value) {
                        Prefs.getIncomingTemplate(guest.localId, info.id)
                    }
                    if (incTemplate != null) {
                        // Each chip pairs an icon with a warn flag. Only the location chip can set
                        // warn to true; Wifi and Timer always pass false.
                        val conditionChips = ArrayList<Pair<ImageVector, Boolean>>()
                        if (incTemplate.geoEnabled) {
                            // Location counts as set only when both geoLat and geoLon are
                            // non-null. If either is missing, the chip is tinted errRed.
                            val hasLocation = if (incTemplate.geoLat != null) {
                                incTemplate.geoLon != null
                            } else {
                                false
                            }
                            // For example, geoLat = 12.5 with geoLon = null gives hasLocation =
                            // false and warn = true, so the pin is drawn in errRed.
                            conditionChips.add(Icons.Outlined.LocationOn to !hasLocation)
                        }
                        if (incTemplate.wifiEnabled) {
                            conditionChips.add(Icons.Outlined.Wifi to false)
                        }
                        if (incTemplate.timeEnabled) {
                            conditionChips.add(Icons.Outlined.Timer to false)
                        }
                        // Chips keep the order location, Wifi, time. Take geo and time enabled
                        // with combineMode "all": this renders pin " + " timer. Any other
                        // combineMode value renders pin " · " timer.
                        if (conditionChips.isNotEmpty()) {
                            Spacer(Modifier.width(10.dp))
                            var idx = 0
                            val iterator = conditionChips.iterator()
                            while (iterator.hasNext()) {
                                val chip = iterator.next()
                                // The index is taken before the counter moves on, so the first
                                // chip (index 0) gets no separator and each later chip gets one in
                                // front of it.
                                val index = idx
                                idx = index + 1
                                if (index > 0) {
                                    Text(
                                        text = if (incTemplate.combineMode == "all") " + " else " · ",
                                        color = onSurfaceVariant,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                                val (icon, warn) = chip
                                Icon(
                                    icon,
                                    null,
                                    Modifier.size(12.dp),
                                    if (warn) {
                                        errRed
                                    } else {
                                        onSurfaceVariant
                                    }
                                )
                            }
                        }
                    }
                }
            }
            // The arrow reads the same expanded flag that the header toggles, so it always matches
            // the panel's visibility.
            val expandIcon = if (expanded.value) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore
            Icon(expandIcon, null, Modifier.size(22.dp), MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // RenameDeleteActions sets these flags to open the dialogs, and only the dialogs' own
        // buttons or dismiss handlers clear them.
        val editing = remember(actionKey) { mutableStateOf(false) }
        val removed = remember(actionKey) { mutableStateOf(false) }
        // The panel expands from the top edge and shrinks back toward it, with a fade. It
        // therefore grows downward beneath the header rather than from its centre.
        androidx.compose.animation.AnimatedVisibility(
            visible = expanded.value,
            enter = (expandVertically(expandFrom = Alignment.Top) + fadeIn()),
            exit = (shrinkVertically(shrinkTowards = Alignment.Top) + fadeOut())
        ) {
            RenameDeleteActions(
                renameOpen = editing,
                deleteOpen = removed, g = guest,
                num = info,
                guestAutoFor = guestAutoFor
            )
        }
        if (editing.value) {
            // The remember has no key and lives inside the if block. The draft is seeded when the
            // dialog appears and dropped when editing goes false, so each reopening starts from
            // the current override or label.
            val draft = remember {
                mutableStateOf(Prefs.getOverride(actionKey).first ?: info.label)
            }
            // Dismissing only clears editing. The unsaved draft is thrown away with this block's
            // remembered state.
            val onDismissEditing: () -> Unit = remember(editing) {
                {
                    editing.value = false
                }
            }
            // Saving is handled by RenameSaveButton, which gets actionKey, the draft and the
            // editing flag it must clear. Cancel gets only the flag.
            AlertDialog(
                onDismissRequest = onDismissEditing,
                confirmButton = { RenameSaveButton(
                    actionKey = actionKey,
                    renameOpen = editing, name = draft
                ) },
                dismissButton = { RenameCancelButton(editing) },
                title = { Text(stringResource(R.string.guest_edit_title)) },
                text = { RenameTextField(draft) }
            )
        }
        if (removed.value) {
            // The confirmation text is resolved here and passed into DeleteConfirmButton with
            // snack, so that button can report the removal.
            val removedKeyName = stringResource(R.string.add_key_removed)
            // Outside taps or the back action only close the dialog, leaving the guest number
            // untouched.
            val onDismissRemoved: () -> Unit = remember(removed) {
                {
                    removed.value = false
                }
            }
            // Deletion happens only through DeleteConfirmButton. It receives the guest, the number
            // info, actionKey and the removed flag, and uses them to drop the entry and close this
            // dialog.
            AlertDialog(
                onDismissRequest = onDismissRemoved,
                confirmButton = { DeleteConfirmButton(
                    g = guest,
                    num = info,
                    actionKey = actionKey,
                    snack = snack,
                    removedMsg = removedKeyName,
                    deleteOpen = removed
                ) },
                dismissButton = { DeleteDismissButton(removed)() },
                title = { Text(stringResource(R.string.guest_delete_object_title)) },
                text = { Text(stringResource(R.string.guest_delete_warning)) }
            )
        }
    }
}
