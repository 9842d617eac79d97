/*
 * Captures the device's current position for one number, after checking fine location permission
 * at run time. The request goes to the fused location provider at high accuracy. Its result goes
 * to LocationResult, which gets the same number data and the shared Compose states for lat, lon,
 * radius and refresh, so all updates happen there.
 */
package com.oblelor.dialer.ui.components

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.OnSuccessListener

internal class LocateAction(
    private val ctx: Context,
    private val onStatus: (String) -> Unit,
    private val numberId: Int,
    private val phone: String,
    private val label: String,
    private val lat: MutableState<Double>,
    private val lon: MutableState<Double>,
    private val radius: MutableState<Float>,
    private val refresh: MutableState<Int>
) : () -> Unit {
    /**
     * The lint suppression relies on the explicit permission check just below; without that check
     * the location call would be flagged.
     */
    @SuppressLint("MissingPermission")
    override fun invoke() {
        // When permission is missing, a status message is sent and no request is made.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            onStatus("Нет разрешения геолокации"); return
        }
        // A null cancellation token means this request can't be cancelled here; a failure reports
        // the exception message through onStatus.
        LocationServices.getFusedLocationProviderClient(ctx)
            .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
            .addOnSuccessListener(OnSuccessListener(
                LocationResult(
                    onStatus,
                    numberId,
                    phone,
                    label,
                    ctx,
                    lat = lat,
                    lon = lon,
                    radius = radius,
                    refresh = refresh
                )
            ))
            .addOnFailureListener { onStatus("Ошибка: ${it.message}") }
    }
}
