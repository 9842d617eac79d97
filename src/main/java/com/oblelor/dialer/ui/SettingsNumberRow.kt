/*
 * Draws one collapsible settings row for a host number inside a reorderable list: a header with a
 * drag handle, an avatar, a display name and a strip of status glyphs, and below it an animated
 * action panel. Tapping the header flips the caller-owned rowOpen state, which both swaps the
 * chevron and drives the AnimatedVisibility around HostNumberActions. The header data is read from
 * Prefs during composition. Overrides and avatars use the key "h" plus the number id, while the
 * snapshot and guest template use the raw id. editNumberId, ownerAutoForNum and
 * confirmDeleteNumber are forwarded to HostNumberActions; this row only reads editNumberId, as a
 * cache key.
 */
package com.oblelor.dialer.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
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
import androidx.compose.material.icons.outlined.DragIndicator
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblelor.dialer.R
import com.oblelor.dialer.data.HostNumberInfo
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.ui.components.clickableNoRipple
import com.oblelor.dialer.ui.theme.errRed
import sh.calvin.reorderable.ReorderableScope

/**
 * The caller owns every MutableState passed in, and this row writes only rowOpen. hangup is shown
 * as a seconds label only when it is above zero, so 0 or a negative value hides the label.
 */
@Composable
internal fun ColumnScope.SettingsNumberRow(
    rowOpen: MutableState<Boolean>,
    reorderableScope: ReorderableScope,
    info: HostNumberInfo,
    context: Context,
    snack: (String) -> Unit,
    hangup: Int,
    tplBump: MutableState<Int>,
    editNumberId: MutableState<Int?>,
    ownerAutoForNum: MutableState<HostNumberInfo?>,
    confirmDeleteNumber: MutableState<HostNumberInfo?>,
) {
    Column(modifier = Modifier.padding(14.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickableNoRipple { rowOpen.value = !rowOpen.value },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The onClick is empty because the button serves as the drag handle: dragging this
            // icon reorders the row through the reorderable scope, while taps elsewhere on the
            // header toggle expansion.
            IconButton(
                onClick = {},
                modifier = with(reorderableScope) {
                    Modifier.draggableHandle()
                },
            ) {
                Icon(
                    Icons.Outlined.DragIndicator,
                    contentDescription = stringResource(R.string.cd_drag_handle),
                )
            }
            // The avatar uses the same "h"-prefixed key as the name override below, so both refer
            // to one entry; for id 7 both use "h7".
            ObjectAvatarBadge("h${info.id}", context, snack)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // A non-null first element of the override pair replaces info.label. The line
                // height is set to 1.15 times the title font size.
                Text(
                    Prefs.getOverride("h${info.id}").first
                        ?: info.label,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall.run { copy(lineHeight = fontSize * 1.15) },
                )
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val tint = MaterialTheme.colorScheme.onSurfaceVariant
                    // Only "webhook" and "device" get their own icons. Any other type string,
                    // "call" included, falls back to the phone icon.
                    Icon(
                        when (info.type) {
                            "webhook" -> Icons.Outlined.Link
                            "device" -> Icons.Outlined.Memory
                            else -> Icons.Outlined.Phone
                        },
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = tint,
                    )
                    // The number text is shown only for call-type rows with a non-blank phone, so
                    // a blank phone leaves just the icon.
                    if (info.type == "call" && info.phone.isNotBlank()) {
                        Spacer(Modifier.width(4.dp))
                        Text(info.phone,
                            color = tint,
                            style = MaterialTheme.typography.labelSmall)
                    }
                    if (hangup > 0) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            stringResource(R.string.settings_hangup_seconds, hangup),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // This is read on every composition without remember. The camera glyph needs
                    // both the enabled flag and a non-blank URL.
                    val snap = Prefs.getSnapshot(info.id)
                    if (snap.enabled && snap.url.isNotBlank()) {
                        Spacer(Modifier.width(8.dp))
                        Icon(Icons.Outlined.Videocam,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = tint)
                    }
                    // Guest template summary, re-read whenever tplBump or
                    // editNumberId changes.
                    val tpl = remember(info.id, tplBump.value, editNumberId.value) {
                        // The result stays cached until the id, tplBump or editNumberId changes,
                        // so a template saved without touching either state keeps the old summary.
                        Prefs.getGuestTemplate(0, info.id)
                    }
                    // Each entry pairs an icon with a red-tint flag, always in the order geo,
                    // wifi, time. For example, geo enabled with a latitude but a null longitude,
                    // plus time enabled, gives LocationOn flagged true followed by Timer flagged
                    // false.
                    val guestGlyphs = buildList<Pair<ImageVector, Boolean>> {
                        if (tpl.geoEnabled) {
                            // A geo trigger without coordinates is flagged in red.
                            val noCoords = !(tpl.geoLat != null && tpl.geoLon != null)
                            add(Icons.Outlined.LocationOn to noCoords)
                        }
                        if (tpl.wifiEnabled) add(Icons.Outlined.Wifi to false)
                        if (tpl.timeEnabled) add(Icons.Outlined.Timer to false)
                    }
                    if (guestGlyphs.isNotEmpty()) {
                        Spacer(Modifier.width(10.dp))
                        // A combineMode of "all" joins the glyphs with a plus; any other mode uses
                        // a middle dot. With location and timer active in "all" mode, the row
                        // reads location + timer.
                        val sep = if (tpl.combineMode == "all") " + " else " · "
                        // A separator is drawn before every glyph except the first, so n glyphs
                        // get n-1 separators.
                        guestGlyphs.forEachIndexed { i, (icon, noCoords) ->
                            if (i > 0) Text(sep,
                                color = tint,
                                style = MaterialTheme.typography.labelSmall)
                            Icon(
                                icon,
                                contentDescription = null,
                                modifier = Modifier.size(12.dp),
                                tint = if (noCoords) errRed
                                       else tint,
                            )
                        }
                    }
                }
            }
            // The chevron only mirrors rowOpen; the toggle itself is the header's clickable
            // modifier.
            Icon(
                if (rowOpen.value) Icons.Outlined.ExpandLess
                else Icons.Outlined.ExpandMore,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The panel grows downward from its top edge while fading in, and on collapse it shrinks
        // back toward the top while fading out.
        AnimatedVisibility(
            visible = rowOpen.value,
            enter = expandVertically(expandFrom = Alignment.Top) + fadeIn(),
            exit = shrinkVertically(shrinkTowards = Alignment.Top) + fadeOut(),
        ) {
            // HostNumberActions(...) yields a value that is invoked with this AnimatedVisibility
            // content scope as its argument.
            HostNumberActions(
                n = info,
                editNumberId = editNumberId,
                ownerAutoForNum = ownerAutoForNum,
                confirmDeleteNumber = confirmDeleteNumber,
            )(this)
        }
    }
}
