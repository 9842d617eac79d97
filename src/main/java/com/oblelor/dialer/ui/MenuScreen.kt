/*
 * Shows the menu tab as three sub-sections (journal, sounds, system), chosen by an index that
 * survives recreation. The sounds section keeps the master volume locally while the slider is
 * dragged and saves it when the drag ends. It also draws one card per event, where a shared
 * refresh counter makes every card re-read its Prefs after a change. The system section shows a
 * crash card only while crash.log exists, and it sends logs on IO. Its developer buttons appear
 * only when Prefs.devMode is on, and they toggle debug dialogs and sheets. The helpers at the end
 * build the debug text and send reports, returning or showing a short status.
 */
package com.oblelor.dialer.ui

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.oblelor.dialer.R
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.net.Api
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.util.SoundPlayer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Tab 3: journal, sounds, system. */
@Composable
fun MenuScreen(snack: (String) -> Unit) {
    // rememberSaveable keeps the chosen section across configuration changes.
    val section = rememberSaveable { mutableStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = section.value) {
            // The list position of each title must match the branches of the when below, so
            // reordering one means reordering the other.
            listOf(R.string.tab_journal, R.string.settings_tab_sounds, R.string.settings_tab_system).forEachIndexed { i, res ->
                Tab(selected = section.value == i, onClick = { section.value = i }, text = { Text(stringResource(res)) })
            }
        }
        Box(Modifier.padding(top = 12.dp)) {
            // Every index other than 0 and 1 shows the system section.
            when (section.value) {
                0 -> JournalScreen(snack)
                1 -> SoundsSection()
                else -> SystemSection(snack)
            }
        }
    }
}

/** The sound events SoundPlayer knows, with their titles. */
private val SOUND_EVENTS = listOf(
    "tap" to R.string.settings_sound_event_tap,
    "confirm" to R.string.settings_sound_event_confirm,
    "incall" to R.string.settings_sound_event_incall,
    "geo" to R.string.settings_sound_event_geo,
    "biometric" to R.string.settings_sound_event_biometric,
    "message" to R.string.settings_sound_event_message,
    "success" to R.string.settings_sound_event_success,
    "error" to R.string.settings_sound_event_error,
    "widget_fire" to R.string.settings_sound_event_widget_fire,
)

@Composable
private fun SoundsSection() {
    // Read once from Prefs and changed on every drag step. The value is only handed to
    // SaveVolumeAction when the drag finishes.
    val volume = remember { mutableStateOf(Prefs.appVolume) }
    // One counter shared by all event cards. Bumping it recomposes every card that reads it, so
    // each one reloads its mute and custom state.
    val refresh = remember { mutableStateOf(0) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.settings_sound_master_volume), style = MaterialTheme.typography.titleSmall)
        Slider(value = volume.value, onValueChange = { volume.value = it }, onValueChangeFinished = SaveVolumeAction(volume))
        Text(stringResource(R.string.settings_sounds_preset_title), style = MaterialTheme.typography.titleSmall)
        for ((eventKey, title) in SOUND_EVENTS) SoundEventCard(eventKey, title, refresh)
    }
}

/** One sound event: preview, on/off, and its own sound file (pick or reset). */
@Composable
private fun SoundEventCard(eventKey: String, @StringRes title: Int, refresh: MutableState<Int>) {
    val ctx = LocalContext.current
    // Reading the counter recomposes the card after a change to Prefs.
    refresh.value
    // Mute and custom state are read straight from Prefs on every recomposition rather than being
    // remembered.
    val muted = Prefs.isEventSoundMuted(eventKey)
    val custom = Prefs.getEventSoundUri(eventKey) != null
    // The picker returns null when cancelled, which changes nothing. A picked file is copied
    // first, and only then is the counter bumped so the card shows it as custom.
    val pickSound = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { saveCustomSound(ctx, eventKey, uri); refresh.value = refresh.value + 1 }
    }
    ElevatedCard(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = PreviewSoundIfUnmuted(muted, ctx, eventKey)) { SoundEventPlayIcon(muted)() }
            Column(Modifier.weight(1f)) {
                Text(stringResource(title), style = MaterialTheme.typography.bodyLarge)
                Text(
                    stringResource(
                        when {
                            muted -> R.string.settings_sound_muted
                            custom -> R.string.settings_sound_custom_label
                            else -> R.string.settings_sound_default
                        }
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row {
                    TextButton(OpenSoundPicker(pickSound)) { Text(stringResource(R.string.settings_sound_upload)) }
                    // Reset is offered only while a custom sound is set.
                    if (custom) TextButton(ClearSoundUri(eventKey, refresh)) { Text(stringResource(R.string.settings_sound_reset)) }
                }
            }
            // The switch shows sound on, which is the inverse of the stored mute flag.
            Switch(checked = !muted, onCheckedChange = SetSoundMuted(eventKey, refresh))
        }
    }
}

/** Copies the picked file into the app's files, so it still plays after the picker's grant ends. */
private fun saveCustomSound(ctx: Context, eventKey: String, uri: Uri) {
    // There is one file per event key, so picking again overwrites the previous copy.
    val f = File(ctx.filesDir, "sound_$eventKey")
    // Any exception is discarded. If reading or writing throws, the Prefs write after it is
    // skipped and the earlier setting stays.
    runCatching {
        ctx.contentResolver.openInputStream(uri)?.use { input -> f.outputStream().use { input.copyTo(it) } }
        // Stored as a file: URI pointing at the app's own copy, not at the picked URI.
        Prefs.setEventSoundUri(eventKey, Uri.fromFile(f).toString())
    }
}

/** The preview button of a SoundEventCard: plays the event as the app would. */
internal fun soundEventCardPreviewPlay(ctx: Context, eventKey: String) = SoundPlayer.playEvent(ctx, eventKey)

@Composable
private fun SystemSection(snack: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The crash file's existence is checked on each composition, so the crash card shows only
    // while crash.log is present.
    val crashFile = remember { File(ctx.filesDir, "crash.log") }
    val showCrash = remember { mutableStateOf(false) }
    val sendStatus = remember { mutableStateOf("") }
    val showDebug = remember { mutableStateOf(false) }
    val showIcons = remember { mutableStateOf(false) }
    val showControls = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (crashFile.exists()) ElevatedCard(Modifier.fillMaxWidth()) { CrashCardContent(crashFile, showCrash, sendStatus, scope) }
        // Sends crash.log and host.log on IO and reports "Logs sent" through snack.
        OutlinedButton(
            onClick = { scope.launch(Dispatchers.IO) { sendManualLogs(ctx, crashFile, File(ctx.filesDir, "host.log"), snack, "Logs sent") } },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Send logs") }
        // The developer tools show once developer mode is on (seven taps on the version in Help).
        if (Prefs.devMode) {
            // FCM diagnostics go through LaunchIoSnack with fcm.log.
            OutlinedButton(LaunchIoSnack(scope, File(ctx.filesDir, "fcm.log"), snack), Modifier.fillMaxWidth()) { Text("FCM diagnostics") }
            // The three developer buttons use the same ShowDebugDialogAction type, each with its
            // own flag.
            OutlinedButton(ShowDebugDialogAction(showDebug), Modifier.fillMaxWidth()) { Text("Debug") }
            OutlinedButton(ShowDebugDialogAction(showIcons), Modifier.fillMaxWidth()) { Text("Icons") }
            OutlinedButton(ShowDebugDialogAction(showControls), Modifier.fillMaxWidth()) { Text("Controls") }
        }
    }
    // The debug text is rebuilt each time the dialog recomposes. It is selectable and shown in
    // monospace.
    if (showDebug.value) AlertDialog(
        onDismissRequest = HideDebugDialogAction(showDebug),
        title = { Text("Debug") },
        text = { SelectionContainer { Text(debugInfo(), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall) } },
        confirmButton = { CloseDialogButton(showDebug) },
    )
    // Both sheets are closed through HideDebugDialogAction on their own flag.
    if (showIcons.value) IconsDebugSheet(HideDebugDialogAction(showIcons))
    if (showControls.value) ControlsDebugSheet(HideDebugDialogAction(showControls))
}

/** The live automation readings: distances, Wi-Fi matches and the last BLE nonces. */
private fun debugInfo(): String = buildString {
    // One line each for distances and Wi-Fi matches, with entries joined by commas through their
    // formatters.
    append("distances: ").append(AppState.distances.entries.joinToString(", ", transform = FloatEntryFormatter)).append('\n')
    append("wifi: ").append(AppState.wifiMatches.entries.joinToString(", ", transform = PairEntryFormatter)).append('\n')
    // One line per cached BLE device with its address and last nonce in hex. A null nonce is shown
    // as "-".
    for ((did, c) in AppState.bleAdvCache) {
        append("ble $did ${c.address}: ").append(c.nonce?.joinToString("", transform = HexByteFormatter) ?: "-").append('\n')
    }
}

/** Sends the crash log from the crash card; the message is shown on the card. */
internal suspend fun sendStatusReport(text: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    // Runs on IO and catches every Throwable, cancellation included. It returns false with the
    // exception message rather than throwing.
    try {
        // Tagged "manual-logs" and sent with the device manufacturer and model.
        Api.crashReport(text, "manual-logs", "${Build.MANUFACTURER} ${Build.MODEL}")
        true to "Отправлено"
    } catch (e: Throwable) {
        false to "Не отправлено: ${e.message}"
    }
}

/** Sends one log file (fcm.log) as FCM diagnostics. */
internal suspend fun reportFile(file: File, onSnack: (String) -> Unit) {
    // The report starts with a header holding the file name. A missing file sends that header
    // alone.
    val sb = StringBuilder("-- ${file.name} --\n")
    if (file.exists()) sb.append(file.readText())
    // The success message shown through onSnack names the file that was sent.
    sendFcmDiagnostics(sb, onSnack, "${file.name} sent")
}
