/*
 * Registers and removes Play services geofences for own numbers, each keyed by "num_<id>", and
 * sends their events to GeofenceReceiver through one shared broadcast PendingIntent. On an entry
 * event the receiver maps each triggering fence back to its number id, reads the point saved in
 * Prefs and sets AppState.pendingGeoCall, so the gate asks before the call goes out. Failed adds
 * or removes are only written to the service log, and only while the service runs.
 */
package com.oblelor.dialer.geo

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.PendingGeoCall
import com.oblelor.dialer.host.HostService
import com.oblelor.dialer.store.Prefs

/**
 * Own-number geofences over Google's GeofencingClient: one entry fence "num_<id>" per number. Where
 * Play services can't answer, the task fails and is logged; the point saved in Prefs stays.
 */
object GeofenceManager {
    fun hasBackgroundLocation(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Registers (or replaces) the number's fence. */
    @SuppressLint("MissingPermission")
    fun add(ctx: Context, numberId: Int, lat: Double, lon: Double, radiusM: Int) {
        // The request id carries the number id. GeofenceReceiver strips the "num_" prefix to get
        // it back and remove() deletes by the same id, so all three places must keep this format.
        val fence = Geofence.Builder().setRequestId("num_$numberId")
            .setCircularRegion(lat, lon, radiusM.toFloat())
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
            .build()
        // An initial trigger of 0 sets no initial trigger flags, so a phone already inside the
        // circle when the fence is added gets no event; only a later entry counts.
        val request = GeofencingRequest.Builder().setInitialTrigger(0).addGeofence(fence).build()
        LocationServices.getGeofencingClient(ctx).addGeofences(request, pendingIntent(ctx))
            .addOnFailureListener { HostService.instance?.log("geofence $numberId not added: ${it.message}") }
    }

    fun remove(ctx: Context, numberId: Int) {
        LocationServices.getGeofencingClient(ctx).removeGeofences(listOf("num_$numberId"))
            .addOnFailureListener { HostService.instance?.log("geofence $numberId not removed: ${it.message}") }
    }

    // Mutable: Play services fills in the event.
    private fun pendingIntent(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
        ctx, 0, Intent(ctx, GeofenceReceiver::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
    )
}

/** Entering an own number's fence: its call waits at the gate (AppState.pendingGeoCall, countdown). */
class GeofenceReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // fromIntent gives null for an intent that carries no geofencing event, and such an intent
        // is ignored.
        val ev = GeofencingEvent.fromIntent(intent) ?: return
        if (ev.hasError() || ev.geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER) return
        for (f in ev.triggeringGeofences.orEmpty()) {
            // Ids without the expected shape are skipped; for example "num_12" gives 12.
            val id = f.requestId.removePrefix("num_").toIntOrNull() ?: continue
            val geo = Prefs.getSavedGeo(id) ?: continue
            // Each triggering fence overwrites pendingGeoCall, so when several fire in one event
            // only the last one stays waiting.
            AppState.pendingGeoCall.value = PendingGeoCall("h$id", geo.optString("label"), false, geo.optString("phone"), Prefs.getNumberHangup(id))
        }
    }
}
