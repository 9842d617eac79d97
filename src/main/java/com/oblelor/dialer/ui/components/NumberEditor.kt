package com.oblelor.dialer.ui.components

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.oblelor.dialer.R
import com.oblelor.dialer.geo.GeofenceManager
import com.oblelor.dialer.store.Prefs

/** An own number's geofence: locate, radius, save, remove. */
@Composable
fun NumberEditor(numberId: Int, phone: String, label: String, onStatus: (String) -> Unit) {
    val ctx = LocalContext.current
    val refresh = remember { mutableStateOf(0) }
    val saved = remember(refresh.value) { Prefs.getSavedGeo(numberId) }
    val hasGeo = saved != null
    val lat = remember { mutableStateOf(saved?.optDouble("lat") ?: 0.0) }
    val lon = remember { mutableStateOf(saved?.optDouble("lon") ?: 0.0) }
    val radius = remember { mutableStateOf((saved?.optInt("radius") ?: 30).toFloat()) }
    val expanded = remember { mutableStateOf(false) }
    val howTo = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().clickable(onClick = ExpandToggle(expanded)).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.action_geo_title), Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            ExpandIcon(hasGeo, expanded)
        }
        AnimatedVisibility(expanded.value) {
            NumberEditorAnimatedContent(radius, hasGeo, ctx, onStatus, numberId, phone, label, lat, lon, refresh).run { invoke() }
        }
        // A saved point without "allow all the time" never fires: the how-to leads to the settings.
        if (hasGeo && !GeofenceManager.hasBackgroundLocation(ctx)) {
            TextButton(onClick = { howTo.value = true }) { Text(stringResource(R.string.geo_perm_bg_title)) }
        }
    }
    if (howTo.value) GeoHowToDialog(ctx, numberId, onStatus) { howTo.value = false }
}

/** How to allow location all the time; back from the settings with it allowed, the saved fence is registered. */
@Composable
private fun GeoHowToDialog(ctx: Context, numberId: Int, onStatus: (String) -> Unit, onDone: () -> Unit) {
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME && GeofenceManager.hasBackgroundLocation(ctx)) {
                Prefs.getSavedGeo(numberId)?.let { GeofenceManager.add(ctx, numberId, it.getDouble("lat"), it.getDouble("lon"), it.getInt("radius")) }
                onStatus("Геозона активна")
                onDone()
            }
        }
        owner.lifecycle.addObserver(observer)
        GeoHowToDialogDisposable(owner, observer)
    }
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(stringResource(R.string.geo_perm_bg_title)) },
        text = { Text(stringResource(R.string.geo_perm_bg_body)) },
        confirmButton = { TextButton(OpenAppSettingsAction(ctx)) { Text(stringResource(R.string.btn_open_settings)) } },
        dismissButton = { TextButton(onDone) { Text(stringResource(R.string.btn_close)) } },
    )
}

internal fun numberEditorLocateClick(
    context: Context, onStatus: (String) -> Unit, numberId: Int, phone: String, label: String,
    lat: MutableState<Double>, lon: MutableState<Double>, radius: MutableState<Float>, refresh: MutableState<Int>,
): () -> Unit = LocateAction(context, onStatus, numberId, phone, label, lat, lon, radius, refresh)

internal fun numberEditorLocateContent(hasGeo: Boolean): @Composable RowScope.() -> Unit = { LocateButtonContent(hasGeo) }

internal fun numberEditorSaveRadiusClick(
    numberId: Int, phone: String, label: String, context: Context, onStatus: (String) -> Unit,
    lat: MutableState<Double>, lon: MutableState<Double>, radius: MutableState<Float>,
): () -> Unit = SaveRadius(numberId, phone, label, context, onStatus, lat, lon, radius)

internal fun numberEditorSaveRadiusContent(): @Composable RowScope.() -> Unit = { Text("Сохранить радиус") }

internal fun numberEditorRemoveClick(
    numberId: Int, context: Context, onStatus: (String) -> Unit,
    lat: MutableState<Double>, lon: MutableState<Double>, refresh: MutableState<Int>,
): () -> Unit = RemoveGeofence(numberId, context, onStatus, lat, lon, refresh)

internal fun numberEditorRemoveContent(): @Composable RowScope.() -> Unit = { Text("Удалить") }
