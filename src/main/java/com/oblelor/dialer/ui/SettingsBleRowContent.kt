/*
 * Renders the settings row for one BLE object: a header that flips the caller-owned rowOpen flag
 * when tapped, and a body that animates in with BleRowContent while rowOpen is true. The header
 * holds a drag handle bound to the reorderable list scope, the avatar badge, a display name, a
 * distance line and icons summarising the object's template settings. Name and template come from
 * Prefs during composition. The template read is cached and only re-read when the object id or
 * tplBump changes, so code that edits a template must bump tplBump for the icons to refresh.
 */
package com.oblelor.dialer.ui

import android.content.Context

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
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material.icons.outlined.DragIndicator
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Timer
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.oblelor.dialer.data.BleObject
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.ui.components.clickableNoRipple
import com.oblelor.dialer.ui.theme.errRed

import sh.calvin.reorderable.ReorderableScope

/**
 * This draws one BLE object row. The MutableState arguments belong to the caller and are passed
 * through to BleRowContent.
 */
@Composable
internal fun ColumnScope.SettingsBleRowContent(
    rowOpen: MutableState<Boolean>,
    reorderableScope: ReorderableScope,
    bleObject: BleObject,
    context: Context,
    snack: (String) -> Unit,
    online: Boolean,
    tplBump: MutableState<Int>,
    editBleId: MutableState<Int>,
    ownerAutoForBle: MutableState<BleObject?>,
    infoBleId: MutableState<Int>,
    deleteBleId: MutableState<Int>,
) {
    // This padding wraps both the header and the expanded body, so the body lines up with the
    // header content.
    Column(modifier = Modifier.padding(14.dp)) {
        // The whole header is the toggle: flipping rowOpen here is what drives the
        // AnimatedVisibility further down, which reads the same state.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickableNoRipple { rowOpen.value = !rowOpen.value },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // onClick is empty because this button carries the draggableHandle modifier from the
            // reorderable scope, so dragging the handle reorders the row.
            IconButton(
                onClick = {},
                modifier = with(reorderableScope) { Modifier.draggableHandle() }
            ) {
                Icon(imageVector = Icons.Outlined.DragIndicator, contentDescription = null)
            }

            // The key is "b" plus the object id, so id 7 gives "b7". The same key is used for the
            // Prefs override lookup below.
            ObjectAvatarBadge("b${bleObject.id}", context, snack)
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Only the first value of the override pair is used. A null value means there is
                // no nickname, and the fallback name is shown instead.
                val nickname: String? = Prefs.getOverride("b${bleObject.id}").first
                // An empty or whitespace-only label counts as missing and is replaced by the fixed
                // placeholder text.
                val fallbackName =
                    if (bleObject.label.isNotBlank()) bleObject.label else "BLE-объект"
                Text(
                    text = nickname ?: fallbackName,
                    style = MaterialTheme.typography.titleSmall.copy(
                        lineHeight = MaterialTheme.typography.titleSmall.fontSize * 1.15
                    ),
                    fontWeight = FontWeight.SemiBold
                )

                // RSSI line
                Spacer(modifier = Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val tint = MaterialTheme.colorScheme.onSurfaceVariant
                    Icon(
                        imageVector = Icons.Outlined.Bluetooth,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = tint
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    // Only when online is lastSeenRssi turned into a distance by rssiToMeters.
                    // Offline, the stored RSSI is ignored and a fixed out-of-range label is shown.
                    val text =
                        if (online) rssiToMeters(bleObject.lastSeenRssi) else ">30 м"
                    Text(
                        text = text,
                        style = MaterialTheme.typography.labelSmall,
                        color = tint,
                    )

                    // template marks (read from Prefs), a red mark means geo without coordinates
                    val tplCfg =
                        remember(bleObject.id, tplBump.value) { Prefs.getBleTemplate(bleObject.id) }
                    // Each entry pairs an icon with an error flag, in the fixed order geo, Wi-Fi,
                    // time. Only geo can be flagged: geo enabled with geoLat set but geoLon null
                    // gives (LocationOn, true).
                    val marks = buildList {
                        if (tplCfg.geoEnabled) {
                            val hasCoords = tplCfg.geoLat != null && tplCfg.geoLon != null
                            add(Icons.Outlined.LocationOn to !hasCoords)
                        }
                        if (tplCfg.wifiEnabled) add(Icons.Outlined.Wifi to false)
                        if (tplCfg.timeEnabled) add(Icons.Outlined.Timer to false)
                    }
                    // With no condition enabled, neither the spacer nor any separator is drawn.
                    if (marks.isNotEmpty()) {
                        Spacer(modifier = Modifier.width(10.dp))
                        // Only the exact value "all" gets " + ". Any other combineMode, including
                        // an unexpected one, gets " · ". Three marks produce two separators.
                        val mode = if (tplCfg.combineMode == "all") " + " else " · "
                        marks.forEachIndexed { i, pair ->
                            if (i > 0) Text(
                                text = mode,
                                style = MaterialTheme.typography.labelSmall,
                                color = tint
                            )
                            // A flagged entry is tinted errRed; all other marks use the same muted
                            // tint as the distance text.
                            Icon(
                                imageVector = pair.first,
                                contentDescription = null,
                                modifier = Modifier.size(12.dp),
                                tint = if (pair.second) errRed else tint
                            )
                        }
                    }
                }
            }
            // This chevron only reflects rowOpen and has no click handler of its own. Taps on it
            // land on the header's clickable.
            Icon(
                imageVector = if (rowOpen.value) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The body grows down from the top edge and shrinks back toward it, fading at the same
        // time, so it appears to unfold from the header.
        androidx.compose.animation.AnimatedVisibility(
            visible = rowOpen.value,
            enter = expandVertically(expandFrom = Alignment.Top) + fadeIn(),
            exit = shrinkVertically(shrinkTowards = Alignment.Top) + fadeOut()
        ) {
            // Only the four dialog and editor states are passed down. rowOpen and tplBump are not
            // handed to the body.
            BleRowContent(bleObject, editBleId, ownerAutoForBle, infoBleId, deleteBleId)
        }
    }
}
