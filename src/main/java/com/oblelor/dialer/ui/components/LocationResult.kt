/*
 * Handles the location that LocateAction gets. It writes the location into the shared states and
 * stores it with Prefs.saveGeo. It then registers a geofence, or, without background location
 * access, only reports that the point was saved.
 */
package com.oblelor.dialer.ui.components

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableState
import com.oblelor.dialer.geo.GeofenceManager
import com.oblelor.dialer.store.Prefs

internal class LocationResult(
    private val onStatus: (String) -> Unit,
    private val numberId: Int,
    private val phone: String,
    private val label: String,
    private val ctx: Context,
    private val lat: MutableState<Double>,
    private val lon: MutableState<Double>,
    private val radius: MutableState<Float>,
    private val refresh: MutableState<Int>
) : (Location?) -> Unit {
    override fun invoke(loc: Location?) {
        // The provider can deliver null when no fix is available; then nothing is stored and
        // refresh is left unchanged.
        if (loc == null) {
            onStatus("Не удалось получить координаты")
            return
        }
        lat.value = loc.latitude
        lon.value = loc.longitude
        // The radius is truncated to Int, so 120.7f is stored as 120.
        Prefs.saveGeo(numberId, lat.value, lon.value, radius.value.toInt(), phone, label)
        if (!GeofenceManager.hasBackgroundLocation(ctx)) {
            onStatus("Точка сохранена. Дайте «Разрешать всегда» в настройках.")
        } else {
            GeofenceManager.add(ctx, numberId, lat.value, lon.value, radius.value.toInt())
            onStatus("Геозона активна")
        }
        // Runs on both branches but not on null, so any reader of refresh sees a change after each
        // stored point.
        refresh.value = refresh.value + 1
    }
}
