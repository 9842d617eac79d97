/*
 * Builds the bottom-sheet editor for one automation rule, along with the shared editors it embeds
 * for the geo point, radius, time windows and Wi-Fi. Every change goes through saveGuestTemplate,
 * which picks the store from isIncoming, bleId and keyId, writes the updated template and
 * increments a refresh counter. RuleEditorSheet keys its template read on that counter, so each
 * save reloads the template and recomposes the sheet. Level chips appear only on an issued key's
 * template. Parts a received key's owner set to "force" are shown disabled.
 */
package com.oblelor.dialer.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.oblelor.dialer.R
import com.oblelor.dialer.host.GeoTracker
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.store.TriggerLearning
import com.oblelor.dialer.store.Vault
import com.oblelor.dialer.ui.theme.warnAmber
import kotlin.concurrent.thread

/** Accent of the selected auth mode. */
internal val SegAccent = Color(0xFF1E88E5)

/**
 * Weekday labels in Monday-first order. The list index is the day number stored in
 * TimeEntry.weekdays, so index 0 is Monday and the default window's days 0..4 are Monday to
 * Friday.
 */
private val DAYS = listOf(R.string.weekday_mon, R.string.weekday_tue, R.string.weekday_wed, R.string.weekday_thu,
    R.string.weekday_fri, R.string.weekday_sat, R.string.weekday_sun)
/**
 * Radius choices in metres for RadiusEditor. Under a cap, only values below it are kept and the
 * cap itself is appended, so a cap of 150 gives 30, 50, 100, 150.
 */
private val RADII = listOf(30, 50, 100, 200, 500)

/**
 * Saves [update] applied to [t] where the rule lives (a received key's copy, an own lock's rule,
 * or keyId's template for numId) and bumps [refresh]; an issued key's bundle is rebuilt so its
 * guest gets the change.
 */
internal fun saveGuestTemplate(
    t: Prefs.GuestTemplate,
    bleId: Int?,
    keyId: Int,
    isIncoming: Boolean,
    numId: Int,
    refresh: MutableState<Int>,
    update: (Prefs.GuestTemplate) -> Prefs.GuestTemplate,
) {
    // The update is applied to the template as the sheet last read it, not to a fresh read of the
    // store.
    val n = update(t)
    // The order of the checks matters. A received key wins even when bleId is set. The Bluetooth
    // store is used only for the owner's own rule (keyId 0). Everything else is keyed by keyId and
    // numId.
    when {
        isIncoming -> Prefs.saveIncomingTemplate(keyId, numId, n)
        bleId != null && keyId == 0 -> Prefs.saveBleTemplate(bleId, n)
        else -> Prefs.saveGuestTemplate(keyId, numId, n)
    }
    // Bumping the counter invalidates the remember in RuleEditorSheet that reads the template, so
    // the sheet shows what was just saved.
    refresh.value++
    // A draft key (negative id) is not on the server yet; its bundle is built when it is created.
    if (keyId > 0 && !isIncoming) thread { Vault.rebuildBundleForKey(keyId) }
}

/**
 * The rule editor of one object: keyId 0 for the owner's own rule, an issued key's id for its
 * guest template, a received key's local id with isIncoming; bleId for a Bluetooth lock.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RuleEditorSheet(keyId: Int, numId: Int, bleId: Int?, isIncoming: Boolean, title: String, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val refresh = remember { mutableStateOf(0) }
    // The template is re-read whenever refresh changes. A received key with no stored template
    // falls back to a default GuestTemplate; the other two stores are used as they return.
    val t = remember(refresh.value) {
        when {
            isIncoming -> Prefs.getIncomingTemplate(keyId, numId) ?: Prefs.GuestTemplate()
            bleId != null && keyId == 0 -> Prefs.getBleTemplate(bleId)
            else -> Prefs.getGuestTemplate(keyId, numId)
        }
    }
    // A short toast, handed to the geo, Wi-Fi and auth editors for their messages.
    val snack: (String) -> Unit = { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() }
    // The owner sets levels on a key's template; there the values are what the guest is offered.
    val forKey = keyId != 0 && !isIncoming
    // A part is locked only on a received key whose level for that part is "force", so owner-side
    // sheets never lock anything.
    fun locked(level: String) = isIncoming && level == "force"
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.automation_combine_header), Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Selection mirrors the stored combineMode. Both chips are disabled together while
                // combineLevel is forced on a received key.
                FilterChip(t.combineMode == "all", GuestAutomationValueSave("all", t, bleId, keyId, isIncoming, numId, refresh),
                    { Text(stringResource(R.string.automation_combine_all)) }, enabled = !locked(t.combineLevel))
                FilterChip(t.combineMode == "any", GuestAutomationNestedValueSave("any", t, bleId, keyId, isIncoming, numId, refresh),
                    { Text(stringResource(R.string.automation_combine_any)) }, enabled = !locked(t.combineLevel))
            }
            // The combine level row shows only when forKey is true, meaning an issued key's
            // template; the own rule and received keys never show it.
            if (forKey) LevelRow(t.combineLevel, SaveLevelKey(t, bleId, keyId, isIncoming, numId, refresh))

            // Each card gets a level callback only when forKey is true, which is what makes its
            // level chips appear. A card's inner editor is composed only while its part is
            // switched on.
            RuleCard(R.string.automation_rule_geo, t.geoEnabled, EnabledToggle(t, bleId, keyId, isIncoming, numId, refresh), locked(t.geoLevel),
                t.geoLevel, if (forKey) LevelSelect(t, bleId, keyId, isIncoming, numId, refresh) else null) {
                GeoPointEditor(t, GeoPick(t, bleId, keyId, isIncoming, numId, refresh), snack, RoutePick(t, bleId, keyId, isIncoming, numId, refresh), locked(t.geoLevel))
                // RadiusEditorBlock is constructed and invoked on the spot to emit its content
                // inside this card.
                RadiusEditorBlock(t, forKey, isIncoming, bleId, keyId, numId, refresh)()
            }
            RuleCard(R.string.automation_rule_wifi, t.wifiEnabled, { en -> saveGuestTemplate(t, bleId, keyId, isIncoming, numId, refresh) { it.copy(wifiEnabled = en) } },
                locked(t.wifiLevel), t.wifiLevel, if (forKey) SaveWifiLevel(t, bleId, keyId, isIncoming, numId, refresh) else null) {
                // Passing this hands the card's ColumnScope to the inline editor object.
                RuleCardWifiInline(ctx, t, forKey, isIncoming, keyId, snack, bleId, numId, refresh)(this)
            }
            RuleCard(R.string.automation_rule_time, t.timeEnabled, SaveEnabledFlag(t, bleId, keyId, isIncoming, numId, refresh), locked(t.timeLevel),
                t.timeLevel, if (forKey) SaveTimeLevel(t, bleId, keyId, isIncoming, numId, refresh) else null) {
                RuleCardTimeInline(t, isIncoming, bleId, keyId, numId, refresh)(this)
            }
            // The Bluetooth card exists only for a lock. It is never locked and never shows a
            // level row, and its null title makes RuleCard fall back to the fixed "Bluetooth"
            // text.
            if (bleId != null) {
                RuleCard(null, t.bleEnabled, { en -> saveGuestTemplate(t, bleId, keyId, isIncoming, numId, refresh) { it.copy(bleEnabled = en) } }, false, "", null) {
                    BleRadiusContent(t, isIncoming, bleId, keyId, numId, refresh)(this)
                }
            }
            RuleCard(R.string.automation_rule_auth, t.authEnabled, AuthEnabledToggle(t, bleId, keyId, isIncoming, numId, refresh), locked(t.authLevel),
                t.authLevel, if (forKey) GuestAutomationLevelPick(t, bleId, keyId, isIncoming, numId, refresh) else null) {
                GuestAutomationRuleCardAuth(t, bleId, keyId, isIncoming, numId, refresh, ctx, snack)
            }
            RuleCard(R.string.automation_rule_confirm, t.confirmEnabled, GuestAutomationToggle(t, bleId, keyId, isIncoming, numId, refresh), locked(t.confirmLevel),
                t.confirmLevel, if (forKey) SaveConfirmLevel(t, bleId, keyId, isIncoming, numId, refresh) else null) {
                // The confirm hint object is built and invoked at once inside the card's column.
                GuestAutomationConfirmHint(isIncoming).run { invoke() }
                // The service learns own and received numbers' rules (GeoTracker); a key's template is learned on the guest's phone.
                if (!forKey && bleId == null) LearningStatus(if (isIncoming) "g${keyId}n$numId" else "h$numId")
            }
            // Closing only dismisses the sheet; every change was already saved when it was made.
            TextButton(onDismiss, Modifier.align(Alignment.End)) { Text(stringResource(R.string.btn_close)) }
        }
    }
}

/** One part of the rule: a switch in its title row, the level the guest gets (key templates), its editor while on. */
@Composable
private fun RuleCard(
    title: Int?,
    on: Boolean,
    onToggle: (Boolean) -> Unit,
    locked: Boolean,
    level: String,
    onLevel: ((Level) -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Title row with the switch, an optional level row, then the part's editor.
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            // The whole title row is the toggle target, so tapping the text also flips the part.
            // The Switch has a null handler and only mirrors the state; both are disabled while
            // locked.
            Row(Modifier.fillMaxWidth().toggleable(on, !locked, Role.Switch, onToggle), verticalAlignment = Alignment.CenterVertically) {
                Text(title?.let { stringResource(it) } ?: "Bluetooth", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                Switch(on, null, enabled = !locked)
            }
            // Level chips stay visible even while the part is switched off, so the level can be
            // set before enabling it.
            if (onLevel != null) LevelRow(level, onLevel)
            if (on) content()
        }
    }
}

/** What the rule's auto-fire has learned (TriggerLearning), and its reset. */
@Composable
private fun LearningStatus(actionKey: String) {
    val ctx = LocalContext.current
    val resets = remember { mutableStateOf(0) }
    // init runs before each status read. Incrementing resets re-runs this block, so the text after
    // a reset is read afresh.
    val status = remember(resets.value) { TriggerLearning.init(ctx); TriggerLearning.getStatus(actionKey) }
    Text(status.reason, Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodySmall)
    // The reset clears what was learned for this actionKey, then bumps the counter so the shown
    // status is reloaded.
    OutlinedButton({ TriggerLearning.reset(actionKey); resets.value++ }) { Text("Сбросить обучение") }
}

/** How far the guest may change a part: own, suggest, force. */
@Composable
private fun LevelRow(level: String, onPick: (Level) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The chip whose entry equals Level.fromKey(level) is selected. Each chip tints its
        // selected background with that level's color at 30% alpha.
        for (lv in Level.entries) FilterChip(
            Level.fromKey(level) == lv, { onPick(lv) }, { Text(stringResource(lv.labelRes)) },
            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = lv.color.copy(alpha = 0.3f)),
        )
    }
}

/**
 * The point of the zone: here and now, with the distance to it, or the gate and approach routes
 * drawn on the corridor map ([onRoute]; [GeoPointEditorNoOp] where routes have no place).
 */
@Composable
internal fun GeoPointEditor(
    t: Prefs.GuestTemplate,
    onChange: (Double, Double) -> Unit,
    snack: (String) -> Unit,
    onRoute: (Pair<Double, Double>?, List<List<Prefs.GeoPoint>>) -> Unit = GeoPointEditorNoOp,
    readOnly: Boolean = false,
) {
    val ctx = LocalContext.current
    // fetching disables the "use current" button and switches its label while a location request
    // is pending.
    val fetching = remember { mutableStateOf(false) }
    val distanceM = remember { mutableStateOf<Int?>(null) }
    val map = remember { mutableStateOf(false) }
    val lat = t.geoLat
    val lon = t.geoLon
    // The permission launcher is the path taken without location access. On grant it makes the
    // same single location request; on denial it clears fetching so the button works again.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) GeoTracker.locateOnce(ctx, GeoPointPermissionCallback(onChange, snack, ctx, fetching)) else fetching.value = false
    }
    Text(if (lat != null && lon != null) stringResource(R.string.automation_geo_point, lat, lon) else stringResource(R.string.automation_geo_no_point),
        style = MaterialTheme.typography.bodySmall)
    distanceM.value?.let { Text(stringResource(R.string.automation_geo_state_dist, it), style = MaterialTheme.typography.bodySmall) }
    if (t.corridors.isNotEmpty()) Text(stringResource(R.string.automation_geo_route_count, t.corridors.size), style = MaterialTheme.typography.bodySmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Hidden in read-only mode. Without location access it first asks for
        // ACCESS_FINE_LOCATION, and the request then continues in the launcher callback above.
        if (!readOnly) OutlinedButton(enabled = !fetching.value, onClick = {
            fetching.value = true
            if (GeoTracker.hasLocation(ctx)) GeoTracker.locateOnce(ctx, GeoPointFetchCallback(onChange, snack, ctx, fetching))
            else perm.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }) { Text(stringResource(if (fetching.value) R.string.action_gps_fetching else R.string.automation_geo_use_current)) }
        // The route map opens even when read-only; readOnly is passed on to the map screen.
        OutlinedButton(onClick = { map.value = true }) { Text(stringResource(R.string.automation_geo_draw_route)) }
    }
    // The distance is fetched once per stored point. LaunchedEffect keyed on lat and lon repeats
    // it only when the point changes, and only if location access is already present.
    if (lat != null && lon != null) LaunchedEffect(lat, lon) {
        if (GeoTracker.hasLocation(ctx)) GeoTracker.locateOnce(ctx, GeoPointDistanceCallback(lat, lon, distanceM))
    }
    // The gate radius falls back from gateRadiusM to radiusM to 30 m. Saving passes the gate point
    // and corridors to onRoute and closes the map.
    if (map.value) CorridorMapScreen(
        initialGate = if (lat != null && lon != null) Prefs.GeoPoint(lat, lon) else null,
        initialCorridors = t.corridors,
        gateRadiusM = t.gateRadiusM ?: t.radiusM ?: 30,
        onDismiss = { map.value = false },
        onSave = { p, cs -> onRoute(p.lat to p.lon, cs); map.value = false },
        readOnly = readOnly,
    )
}

/** The zone radius in steps; a guest under a forced radius may only tighten it to the owner's. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun RadiusEditor(current: Int, ownerMax: Int?, suggestOnly: Boolean, canLock: Boolean, geoLevel: String, onPick: (Int) -> Unit) {
    // A cap applies only when the caller allows locking and the geo level is "force". Even then, a
    // null ownerMax means no cap.
    val cap = if (canLock && geoLevel == "force") ownerMax else null
    Text(stringResource(if (suggestOnly) R.string.guest_tpl_radius else R.string.automation_geo_radius, current), style = MaterialTheme.typography.bodyMedium)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // With a cap of 75, the chips are 30, 50 and 75. With a cap of 200, they are 30, 50, 100
        // and 200. The cap is always the last chip, and no chip is selected if current is not
        // among them.
        for (r in if (cap == null) RADII else RADII.filter { it < cap } + cap) FilterChip(current == r, { onPick(r) }, { Text("$r м") })
    }
    if (cap != null) Text(stringResource(R.string.guest_tpl_radius_status_max, cap), style = MaterialTheme.typography.bodySmall)
}

/** Weekly windows (days, from–to); they only count when all parts must hold (AutoCombine.timeReady). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun TimeInlineEditor(mode: String, list: List<Prefs.TimeEntry>, onChange: (List<Prefs.TimeEntry>) -> Unit, hardBounds: Boolean) {
    Text(stringResource(R.string.automation_time_hint_interval), style = MaterialTheme.typography.bodySmall)
    // Outside "all" mode the windows are kept and edited as usual, but a warning says they only
    // take effect when all conditions must match.
    if (mode != "all") Text("Окно времени работает, когда должны совпасть все условия", color = warnAmber, style = MaterialTheme.typography.bodySmall)
    list.forEachIndexed { i, e ->
        val set = { n: Prefs.TimeEntry -> onChange(list.toMutableList().also { it[i] = n }) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            DAYS.forEachIndexed { d, name ->
                FilterChip(d in e.weekdays, { set(e.copy(weekdays = if (d in e.weekdays) e.weekdays - d else e.weekdays + d)) }, { Text(stringResource(name)) }, enabled = !hardBounds)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MinuteField(R.string.automation_time_from, e.fromMin, !hardBounds) { set(e.copy(fromMin = it)) }
            MinuteField(R.string.automation_time_to, e.toMin, !hardBounds) { set(e.copy(toMin = it)) }
            // Deletion goes by index, so of two identical windows only the tapped one is removed.
            if (!hardBounds) IconButton({ onChange(list.filterIndexed { j, _ -> j != i }) }) { Icon(Icons.Default.Delete, null) }
        }
    }
    // A new window defaults to days 0..4 (Monday to Friday in DAYS order), from minute 540 to
    // minute 1080, that is 09:00 to 18:00. Adding and deleting are hidden under hard bounds.
    if (!hardBounds) TextButton({ onChange(list + Prefs.TimeEntry((0..4).toSet(), 9 * 60, 18 * 60)) }) {
        Text(stringResource(R.string.automation_time_add_interval))
    }
}

/** "HH:MM" (up to 24:00); only a valid time is handed on. */
@Composable
private fun MinuteField(label: Int, value: Int, enabled: Boolean, onValue: (Int) -> Unit) {
    // The text resets from value whenever value changes, so after a save round trip the field
    // shows the zero-padded form. For example, typing 9:05 saves 545, which comes back as 09:05.
    var text by remember(value) { mutableStateOf("%02d:%02d".format(value / 60, value % 60)) }
    OutlinedTextField(text, { s ->
        text = s
        // Only a full match is parsed: one or two hour digits, a colon and two minute digits.
        // Partial input stays in the field without being handed on.
        Regex("""(\d{1,2}):(\d{2})""").matchEntire(s)?.destructured?.let { (h, m) ->
            val min = h.toInt() * 60 + m.toInt()
            // Minutes must be below 60 and the total at most 1440. So 24:00 is accepted, while
            // 24:01 (1441) and 7:75 are not.
            if (m.toInt() < 60 && min <= 24 * 60) onValue(min)
        }
    }, Modifier.width(110.dp), enabled = enabled, label = { Text(stringResource(label)) }, singleLine = true)
}

/** The Wi-Fi part: by the networks seen around (fingerprint) or by the connected one, taken here and now. */
@SuppressLint("MissingPermission")
@Composable
internal fun WifiInlineEditor(
    ctx: Context,
    t: Prefs.GuestTemplate,
    simpleLook: Boolean,
    isIncoming: Boolean,
    locked: Boolean,
    onSave: ((Prefs.GuestTemplate) -> Prefs.GuestTemplate) -> Unit,
    snack: (String) -> Unit,
) {
    val fp = t.wifiMode == "fingerprint"
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for ((m, res) in listOf("fingerprint" to R.string.automation_wifi_mode_fp, "connect" to R.string.automation_wifi_mode_connect))
            // Switching mode saves at once. The captured networks of the other mode stay in the
            // template.
            FilterChip(t.wifiMode == m, { onSave { it.copy(wifiMode = m) } }, { Text(stringResource(res)) })
    }
    if (!simpleLook) Text(stringResource(if (fp) R.string.automation_wifi_mode_fp_desc else R.string.automation_wifi_mode_connect_desc), style = MaterialTheme.typography.bodySmall)
    Text(if (fp) stringResource(R.string.automation_wifi_state_fp, t.wifiBssids.size) else stringResource(R.string.automation_wifi_state_connect, t.wifiConnectSsid ?: "—"),
        style = MaterialTheme.typography.bodySmall)
    OutlinedButton(onClick = {
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (fp) {
            // A scan that throws is treated like an empty one, so the user gets the scan-failure
            // toast.
            val scan = runCatching { wm.scanResults }.getOrNull().orEmpty()
            if (scan.isEmpty()) snack(ctx.getString(R.string.automation_wifi_scan_fail))
            else onSave { it.copy(wifiBssids = scan.map { s -> s.BSSID }, wifiSsids = scan.map { s -> s.SSID }.distinct(), wifiMinMatch = it.wifiMinMatch.coerceAtMost(scan.size)) }
        } else {
            @Suppress("DEPRECATION") val info = wm.connectionInfo
            // A missing connection info, or a BSSID equal to that fixed value, counts as not
            // connected.
            val bssid = info?.bssid?.takeIf { it != "02:00:00:00:00:00" }
            if (bssid == null) snack(ctx.getString(R.string.automation_wifi_not_connected))
            else onSave { it.copy(wifiConnectBssid = bssid, wifiConnectSsid = info.ssid.trim('"')) }
        }
    }) { Text(stringResource(R.string.automation_wifi_use_current)) }
    // A forced threshold may only be raised by the guest (Vault.mergeIncomingTemplate).
    val floor = if (isIncoming && t.wifiLevel == "force") t.ownerWifiMinMatch else 1
    // The slider appears only in fingerprint mode with more captured networks than the floor, so
    // its range always holds at least two values.
    if (fp && t.wifiBssids.size > floor) {
        // v is local slider state, reset whenever the saved threshold changes. Dragging only moves
        // v; the save happens when the drag ends.
        var v by remember(t.wifiMinMatch) { mutableFloatStateOf(t.wifiMinMatch.toFloat()) }
        Text(stringResource(R.string.guest_tpl_wifi_threshold, v.toInt(), t.wifiBssids.size), style = MaterialTheme.typography.bodySmall)
        // steps counts the stops between the ends. A floor of 1 with 5 networks gives 3 steps, so
        // the stops are 1, 2, 3, 4 and 5.
        Slider(v, { v = it }, valueRange = floor.toFloat()..t.wifiBssids.size.toFloat(), steps = (t.wifiBssids.size - floor - 1).coerceAtLeast(0),
            onValueChangeFinished = { onSave { it.copy(wifiMinMatch = v.toInt()) } })
    }
    // Under a forced Wi-Fi level, the force description is added below the editor.
    if (locked) Text(stringResource(R.string.guest_tpl_lvl_force_desc), style = MaterialTheme.typography.bodySmall)
}
