/*
 * Builds the app's main screen from shared AppState values and local remembered state, and holds
 * the language list. Each composition recomputes the actions and whether own objects exist, then
 * corrects the tab before drawing. The Scaffold shows either help or one tab, with a snack line at
 * the bottom that is fed both by the screens and by AppState.errorSnack. The app-wide dialogs and
 * the force-update screen are composed after the Scaffold. Each of them is shown only while its
 * AppState value is set.
 */
package com.oblelor.dialer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.ForceUpdateInfo
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.ui.GuestsScreen
import com.oblelor.dialer.ui.HelpScreen
import com.oblelor.dialer.ui.HomeScreen
import com.oblelor.dialer.ui.MenuScreen
import com.oblelor.dialer.ui.ObjectsScreen
import com.oblelor.dialer.ui.components.LinkifiedText
import com.oblelor.dialer.util.SoundPlayer
import java.io.File

/** The languages of the flag_* drawables; a pick is saved and applied on the next start. */
val languageList = listOf(
    LangItem("en", R.drawable.flag_en, "English"),
    LangItem("de", R.drawable.flag_de, "Deutsch"),
    LangItem("es", R.drawable.flag_es, "Español"),
    LangItem("fr", R.drawable.flag_fr, "Français"),
    LangItem("pt", R.drawable.flag_pt, "Português"),
    LangItem("ru", R.drawable.flag_ru, "Русский"),
    LangItem("zh", R.drawable.flag_zh, "中文"),
)

/** Saves this language and recreates the activity. */
fun LangItem.select(activity: Activity) {
    // Saved before recreate so that the recreated activity reads the new code, for example when
    // DialerApp picks the flag to show.
    Prefs.lang = code
    activity.recreate()
}

/**
 * Null hides the incoming-message dialog, which DialerApp composes only while this value is set.
 */
fun dismissIncomingMessage() {
    AppState.incomingMessage.value = null
}

/** The app's shell: top bar, the four tabs, help, the snack line and the app-wide dialogs. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DialerApp(activity: Activity) {
    val showHelp = remember { mutableStateOf(false) }
    val langMenu = remember { mutableStateOf(false) }
    // An empty text means no snack line is drawn.
    val snackText = remember { mutableStateOf("") }
    // Either "info", set by the snack callback, or "error", set from AppState.errorSnack.
    val snackLevel = remember { mutableStateOf<String?>(null) }
    // Passed to every tab screen, so a message from a screen shows at info level.
    val snack: (String) -> Unit = { snackText.value = it; snackLevel.value = "info" }
    val actions = AppState.computeActions()
    val hasActions = actions.isNotEmpty()
    val hasOwnObjects = AppState.hostNumbers.isNotEmpty() || AppState.bleObjects.isNotEmpty()
    // remember keeps this choice from the first composition only: tab 0 when there are actions,
    // else tab 1. Later changes go through the checks below.
    val tab = remember { mutableStateOf(if (hasActions) 0 else 1) }
    // Once this is true, the pull from tab 1 to tab 0 below stops, so a tab 1 the user chose
    // stays.
    val userPickedTab = remember { mutableStateOf(false) }
    // A tab that is no longer shown hands over to tab 1; the first actions open tab 0.
    if ((tab.value == 0 && !hasActions) || (tab.value == 2 && !hasOwnObjects)) SelectTabAction(tab)()
    // For example, the app opens on tab 1 with no actions. When actions arrive and the user has
    // not picked a tab, it moves to tab 0.
    if (hasActions && !userPickedTab.value && tab.value == 1) tab.value = 0
    // A widget tap fires on tab 0.
    if (AppState.pendingWidgetFire.value != null && hasActions) tab.value = 0
    // A saved code that is missing from languageList shows the English flag.
    val currentFlag = languageList.firstOrNull { it.code == Prefs.lang }?.flagRes ?: R.drawable.flag_en
    // Decided once, when DialerApp first composes. The dialog is asked only if consent was never
    // asked and either a crash time was stored or crash.log exists in the files directory.
    val showCrashConsent = remember {
        mutableStateOf(!Prefs.crashConsentAsked && (Prefs.crashedAt > 0L || File(activity.filesDir, "crash.log").exists()))
    }

    // Back is taken only while help is open, and then it closes help; otherwise the default back
    // handling runs.
    BackHandler(showHelp.value, HideHelpAction(showHelp))

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = { TopBarActions(showHelp, langMenu, currentFlag, activity)(this) },
            )
        },
        bottomBar = {
            NavigationBar { NavigationBarContent(hasActions, hasOwnObjects, tab, userPickedTab)(this) }
        },
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            // Help covers the tab; the tab is composed again when help closes (it may have changed settings).
            if (showHelp.value) HelpScreen() else when (tab.value) {
                0 -> HomeScreen(actions, snack)
                1 -> ObjectsScreen(snack)
                2 -> GuestsScreen(snack)
                else -> MenuScreen(snack)
            }
            val errorRes = AppState.errorSnack.value
            // Keyed on the resource id. Clearing AppState.errorSnack after reading it lets the
            // same id show again later, because the value then changes from null back to that id.
            if (errorRes != null) LaunchedEffect(errorRes) {
                snackText.value = activity.getString(errorRes); snackLevel.value = "error"; AppState.errorSnack.value = null
            }
            if (snackText.value.isNotEmpty()) {
                // Keyed on the text, so a new message restarts ClearSnackEffect while a repeat of
                // the same text does not.
                LaunchedEffect(snackText.value) { ClearSnackEffect(snackText, snackLevel)() }
                Box(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp)
                        .background(MaterialTheme.colorScheme.inverseSurface, MaterialTheme.shapes.medium)
                        .padding(12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Sets the text colour to contrast with the inverseSurface background above.
                    CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.inverseOnSurface) {
                        SnackText(snackText)
                    }
                }
            }
        }
    }

    // Drawn after the Scaffold at full size, so it covers the shell while AppState.forceUpdate is
    // set.
    AppState.forceUpdate.value?.let { ForceUpdateScreen(it, activity) }
    // onDismissRequest does nothing, so a tap outside the dialog or the back key leaves it open;
    // only Allow or Decline closes it.
    if (showCrashConsent.value) AlertDialog(
        onDismissRequest = NoOpAction,
        title = { Text("Send crash reports?") },
        text = { Text("The app stopped unexpectedly last time. May it send its crash logs to the developer?") },
        confirmButton = { TextButton(CrashConsentAccept(showCrashConsent)) { Text(stringResource(R.string.confirm_allow)) } },
        dismissButton = { TextButton(CrashConsentDecline(showCrashConsent)) { Text(stringResource(R.string.confirm_decline)) } },
    )
    // The limit dialog stays up until one of its buttons or a dismiss runs ClearLimitMsg.
    AppState.limitReachedMsg.value?.let { msg ->
        AlertDialog(
            onDismissRequest = ClearLimitMsg,
            text = { Text(msg) },
            confirmButton = { TextButton(OpenLimitsPage(activity)) { Text(stringResource(R.string.btn_open)) } },
            dismissButton = { TextButton(ClearLimitMsg) { Text(stringResource(R.string.btn_close)) } },
        )
    }
    // The sound plays once for each distinct message, because the effect is keyed on the message.
    AppState.incomingMessage.value?.let { m ->
        LaunchedEffect(m) { SoundPlayer.playEvent(activity, "message") }
        AlertDialog(
            onDismissRequest = DismissIncomingAction,
            title = { Text(m.title) },
            text = {
                LinkifiedText(m.text, MaterialTheme.typography.bodyLarge, MaterialTheme.colorScheme.onSurface, MaterialTheme.colorScheme.primary)
            },
            confirmButton = { TextButton(DismissIncomingAction) { Text(stringResource(R.string.btn_ok)) } },
        )
    }
    // Composed on every pass; it shows nothing while no geo call is pending.
    GeoCallGate()
}

/** A forced update: the server's message and a button to the download. */
@Composable
private fun ForceUpdateScreen(info: ForceUpdateInfo, activity: Activity) {
    // Fills the whole screen over the shell behind it.
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Update required", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
            // A blank server message falls back to a line that names the required version.
            Text(info.message.ifBlank { "Version ${info.currentVersion} is required." }, Modifier.padding(vertical = 16.dp))
            // runCatching swallows any exception from startActivity, such as when no app can open
            // the download link, so a failed launch does nothing.
            Button(onClick = {
                runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl))) }
            }) { Text("Update to ${info.currentVersion}") }
            TextButton(ClearForceUpdate) { Text(stringResource(R.string.btn_close)) }
        }
    }
}
