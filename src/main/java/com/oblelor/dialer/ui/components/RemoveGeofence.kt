/*
 * Clears the point for one number. It removes the point from Prefs and from GeofenceManager,
 * resets lat and lon to 0.0, bumps refresh, then reports the removal.
 */
package com.oblelor.dialer.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.oblelor.dialer.geo.GeofenceManager
import com.oblelor.dialer.store.Prefs

internal class RemoveGeofence(
    private val numberId: Int,
    private val ctx: Context,
    private val onStatus: (String) -> Unit,
    private val lat: MutableState<Double>,
    private val lon: MutableState<Double>,
    private val refresh: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        Prefs.removeGeo(numberId)
        GeofenceManager.remove(ctx, numberId)
        lat.value = 0.0
        lon.value = 0.0
        // Increments refresh so that readers of that state see the removal.
        refresh.value = refresh.value + 1
        onStatus("Геозона удалена")
    }
}
