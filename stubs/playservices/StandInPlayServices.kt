// Stand-in for Google Play services (a host program that these machines lack): Robolectric shadows of the members the app calls, working from the phone's location as Robolectric's LocationManager gives it.
package com.oblelor.dialer.stubs.playservices

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/** Play services answer that they are there. */
@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {
    /**
     * Always SUCCESS, unlike Google Play services, which reports an error code such as
     * SERVICE_MISSING when the services are absent.
     */
    @Implementation fun isGooglePlayServicesAvailable(ctx: Context): Int = ConnectionResult.SUCCESS
}

/** The fused location and geofencing clients, as LocationServices hands them out. */
@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(ctx: Context): FusedLocationProviderClient = client(ctx, FusedLocationProviderClient::class.java)

        @JvmStatic @Implementation
        fun getGeofencingClient(ctx: Context): GeofencingClient = client(ctx, GeofencingClient::class.java)

        @JvmStatic @Resetter
        fun reset() {
            Fences.fences.clear()
            Fences.lm = null
            FusedUpdates.listeners.clear()
        }

        /** A client of [type] that answers the members the app calls; any other throws. */
        private fun <T> client(ctx: Context, type: Class<T>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, a ->
            val app = ctx.applicationContext
            // Only these five names are answered; unlike the real clients, every other member, the
            // proxy's toString and equals included, throws.
            when (m.name) {
                "getCurrentLocation" -> FusedUpdates.current(app)
                "requestLocationUpdates" -> FusedUpdates.request(app, a[0] as LocationRequest, a[1] as LocationCallback, a[2] as Looper)
                "removeLocationUpdates" -> FusedUpdates.remove(app, a[0] as LocationCallback)
                "addGeofences" -> Fences.add(app, a[0] as GeofencingRequest, a[1] as PendingIntent)
                "removeGeofences" -> @Suppress("UNCHECKED_CAST") Fences.remove(a[0] as List<String>)
                else -> throw UnsupportedOperationException("stand-in Play services: ${m.name}")
            }
        })
    }
}

/** The fused provider: one current fix, and the phone's fixes passed on (the passive provider gets every one). */
@SuppressLint("MissingPermission")
private object FusedUpdates {
    val listeners = HashMap<LocationCallback, LocationListener>()

    private fun lm(ctx: Context) = ctx.getSystemService(LocationManager::class.java)!!

    fun current(ctx: Context): Task<Location?> {
        val done = TaskCompletionSource<Location?>()
        val lm = lm(ctx)
        // Priority and cancellation arguments are ignored; the real fused provider picks and
        // blends sources itself.
        val p = if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        LocationManagerCompat.getCurrentLocation(lm, p, null as android.os.CancellationSignal?, ContextCompat.getMainExecutor(ctx)) { done.trySetResult(it) }
        return done.task
    }

    fun request(ctx: Context, r: LocationRequest, cb: LocationCallback, looper: Looper): Task<Void> {
        remove(ctx, cb)
        val l = LocationListener { cb.onLocationResult(LocationResult.create(listOf(it))) }
        listeners[cb] = l
        // Only interval and distance are used, from the passive provider, so fixes come only when
        // another provider produces them, not at the request's priority.
        lm(ctx).requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, r.intervalMillis, r.minUpdateDistanceMeters, l, looper)
        return Tasks.forResult(null)
    }

    fun remove(ctx: Context, cb: LocationCallback): Task<Void> {
        listeners.remove(cb)?.let { lm(ctx).removeUpdates(it) }
        return Tasks.forResult(null)
    }
}

/**
 * The geofencing service: keeps the fences by request id and watches the phone's fixes; a fix that
 * enters a fence (from outside, or at once where the request's initial trigger asks for it) sends
 * the fence's PendingIntent with the extras that GeofencingEvent.fromIntent reads.
 */
@SuppressLint("MissingPermission")
private object Fences {
    class Fence(val geofence: Geofence, val pi: PendingIntent, val initialEnter: Boolean) {
        var inside: Boolean? = null
    }

    val fences = LinkedHashMap<String, Fence>()
    var lm: LocationManager? = null
    private var ctx: Context? = null
    private val listener = LocationListener { onFix(it) }

    fun add(ctx: Context, r: GeofencingRequest, pi: PendingIntent): Task<Void> {
        for (g in r.geofences) fences[g.requestId] = Fence(g, pi, r.initialTrigger and GeofencingRequest.INITIAL_TRIGGER_ENTER != 0)
        val lm = ctx.getSystemService(LocationManager::class.java)!!
        if (this.lm !== lm) {
            this.lm = lm
            this.ctx = ctx
            lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
        }
        return Tasks.forResult(null)
    }

    fun remove(ids: List<String>): Task<Void> {
        ids.forEach { fences.remove(it) }
        return Tasks.forResult(null)
    }

    private fun onFix(loc: Location) {
        // Only entering fires; exit and dwell transitions and fence expiry, which the real service
        // reports, never occur.
        val entered = fences.values.filter { f ->
            val g = f.geofence
            val d = FloatArray(1).also { Location.distanceBetween(loc.latitude, loc.longitude, g.latitude, g.longitude, it) }[0]
            val was = f.inside
            f.inside = d <= g.radius
            f.inside == true && (was == false || (was == null && f.initialEnter)) &&
                g.transitionTypes and Geofence.GEOFENCE_TRANSITION_ENTER != 0
        }
        for ((pi, list) in entered.groupBy { it.pi }) {
            val bytes = ArrayList(list.map { f ->
                val p = Parcel.obtain()
                (f.geofence as Parcelable).writeToParcel(p, 0)
                p.marshall().also { p.recycle() }
            })
            pi.send(ctx, 0, Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", bytes)
                .putExtra("com.google.android.location.intent.extra.triggering_location", loc))
        }
    }
}
