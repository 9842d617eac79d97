/*
 * Stores the current radius for one number and registers its geofence again with the existing lat
 * and lon, then reports the update.
 */
package com.oblelor.dialer.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.oblelor.dialer.geo.GeofenceManager
import com.oblelor.dialer.store.Prefs

internal class SaveRadius(
    private val numberId: Int,
    private val phone: String,
    private val label: String,
    private val ctx: Context,
    private val onStatus: (String) -> Unit,
    private val lat: MutableState<Double>,
    private val lon: MutableState<Double>,
    private val radius: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        Prefs.saveGeo(numberId, lat.value, lon.value, radius.value.toInt(), phone, label)
        // Both calls take the same truncated radius, so 80.9f becomes 80 in storage and in the
        // geofence. Unlike in LocationResult, no background-access check comes before this call.
        GeofenceManager.add(ctx, numberId, lat.value, lon.value, radius.value.toInt())
        onStatus("Радиус обновлён")
    }
}
