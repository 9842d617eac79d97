package com.oblelor.dialer.host

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.PendingGeoCall
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.store.TriggerLearning
import com.oblelor.dialer.ui.components.fireAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The service's rule tracker. A rule that is met but asks first sets AppState.pendingGeoCall;
 * DialerApp's gate then confirms it (the action fires) or cancels it.
 */
class GeoTracker(private val svc: HostService) {
    private val main = Handler(Looper.getMainLooper())
    private val lm = svc.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val wifi = WifiChecker(svc)
    private var last: Location? = null
    private val listener = LocationListener { onLocation(it) }
    private val fused = object : LocationCallback() {
        override fun onLocationResult(r: LocationResult) { r.lastLocation?.let { onLocation(it) } }
    }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /** Location updates run; until then each tick tries again (the permission may come later). */
    private var subscribed = false
    private val tick = object : Runnable {
        override fun run() { subscribe(); evaluate(); main.postDelayed(this, TICK_MS) }
    }

    /** Location updates (Play services' fused provider where available, else LocationManager), Wi-Fi, and a minute tick for time windows. */
    fun start() {
        TriggerLearning.init(svc)
        wifi.start()
        subscribe()
        main.postDelayed(tick, TICK_MS)
    }

    @SuppressLint("MissingPermission")
    private fun subscribe() {
        if (subscribed || !hasLocation(svc)) return
        try {
            if (playServices(svc)) LocationServices.getFusedLocationProviderClient(svc).requestLocationUpdates(
                LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, TICK_MS).build(), fused, Looper.getMainLooper())
            else for (p in lm.getProviders(true)) lm.requestLocationUpdates(p, TICK_MS, 10f, listener, Looper.getMainLooper())
            subscribed = true
        } catch (e: Exception) {
            svc.log("geo: no location updates ${e.javaClass.simpleName}")
        }
    }

    fun stop() {
        main.removeCallbacks(tick)
        wifi.stop()
        if (playServices(svc)) LocationServices.getFusedLocationProviderClient(svc).removeLocationUpdates(fused)
        lm.removeUpdates(listener)
    }

    private fun onLocation(loc: Location) {
        last = loc
        evaluate()
    }

    private class Rule(val key: String, val tpl: Prefs.GuestTemplate, val call: PendingGeoCall?)

    /** The call this tracker set waiting at the gate; only that one is dropped when its rule stops holding. */
    private var waiting: PendingGeoCall? = null

    /** Own and received objects (calls, webhooks, devices) with their rules; locks only feed the geo signals (BleScanReceiver fires them). */
    private fun rules(): List<Rule> = buildList {
        for (n in AppState.hostNumbers) add(Rule("h${n.id}", Prefs.getGuestTemplate(0, n.id),
            PendingGeoCall("h${n.id}", n.label, false, if (n.type == "call") n.phone else "", Prefs.getNumberHangup(n.id))))
        for (b in AppState.bleObjects) add(Rule("b${b.id}", Prefs.getBleTemplate(b.id), null))
        for (g in AppState.guests) for (n in g.numbers) Prefs.getIncomingTemplate(g.localId, n.id)?.let {
            val key = "g${g.localId}n${n.id}"
            add(Rule(key, it, PendingGeoCall(key, n.label, true, guestLocalId = g.localId, guestNumId = n.id)))
        }
        for (o in AppState.guestBleObjects) Prefs.getIncomingTemplate(o.localKeyId, o.bleId)?.let { add(Rule("gb${o.localKeyId}b${o.bleId}", it, null)) }
    }

    /**
     * Updates each rule's distance and zone from the last fix and the Wi-Fi matches; an armed rule
     * that AutoCombine finds met is a learning candidate and fires, or asks when it wants auth or
     * a confirmation that TriggerLearning has not yet learned to skip.
     */
    fun evaluate() {
        wifi.check()
        val now = System.currentTimeMillis()
        for (r in rules()) {
            val t = r.tpl
            val loc = last
            val lat = t.geoLat
            val lon = t.geoLon
            if (t.geoEnabled && lat != null && lon != null && loc != null) {
                val d = FloatArray(1).also { Location.distanceBetween(loc.latitude, loc.longitude, lat, lon, it) }[0]
                val radius = t.radiusM ?: 30
                AppState.distances[r.key] = d
                AppState.geoMatched[r.key] = d <= radius
                // Beyond the orange band (radius + 250 m, as the widget draws it) the rule is armed
                // again, and an entry within the next 5 minutes counts (AutoCombine.outsideEntry).
                if (d > radius + ORANGE_M) {
                    AppState.lastOutOfOrangeAt[r.key] = now
                    AppState.armedAuto[r.key] = true
                }
            }
            val call = r.call ?: continue
            if (!AutoCombine.matched(t, r.key, null)) {
                // Without geo nothing else re-arms the rule: it re-arms once it is no longer met.
                if (!t.geoEnabled) AppState.armedAuto[r.key] = true
                // A call that this tracker set waiting at the gate is dropped once its rule no longer holds.
                AppState.pendingGeoCall.value?.let { if (it === waiting && it.actionKey == r.key) cancelPending() }
                continue
            }
            if (AppState.armedAuto[r.key] == false) continue
            AppState.armedAuto[r.key] = false
            TriggerLearning.recordCandidate(r.key)
            val level = if (!t.authEnabled) "auto" else when (t.authMode) {
                "pin" -> "pin"
                "biometric" -> "biometric"
                else -> "either"
            }
            svc.log("geo: ${r.key} met (${t.combineMode}), security $level")
            waiting = call.copy(securityLevel = level)
            AppState.pendingGeoCall.value = waiting
            val asks = t.authEnabled || (t.confirmEnabled && t.requireConfirmation && !TriggerLearning.shouldAutoFireInside(r.key))
            if (!asks) confirmPending()
        }
    }

    fun cancelPending() {
        AppState.pendingGeoCall.value?.let { svc.log("geo: pending ${it.actionKey} cancelled") }
        AppState.pendingGeoCall.value = null
    }

    /** Fires the pending rule's action as a tap on its card does (its result and journal entry included). */
    fun confirmPending() {
        val p = AppState.pendingGeoCall.value ?: return
        AppState.pendingGeoCall.value = null
        svc.log("geo: pending ${p.actionKey} confirmed")
        val action = AppState.computeActions().firstOrNull { it.key == p.actionKey } ?: return
        scope.launch { fireAction(svc, action, p.hangupSec) }
    }

    companion object {
        private const val TICK_MS = 60_000L
        const val ORANGE_M = 250f

        fun hasLocation(ctx: Context): Boolean =
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

        fun playServices(ctx: Context): Boolean =
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS

        /** One current fix as (lat, lon), null when none comes; the fused provider where available. */
        @SuppressLint("MissingPermission")
        fun locateOnce(ctx: Context, cb: (Pair<Double, Double>?) -> Unit) {
            val done = { l: Location? -> cb(l?.let { it.latitude to it.longitude }) }
            if (playServices(ctx)) {
                LocationServices.getFusedLocationProviderClient(ctx).getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                    .addOnSuccessListener { done(it) }.addOnFailureListener { done(null) }
                return
            }
            val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val p = if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
            LocationManagerCompat.getCurrentLocation(lm, p, null as android.os.CancellationSignal?, ContextCompat.getMainExecutor(ctx)) { done(it) }
        }
    }
}
