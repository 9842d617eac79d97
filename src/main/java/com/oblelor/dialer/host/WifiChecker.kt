/*
 * Tracks the BSSID of the connected Wi-Fi network and evaluates saved Wi-Fi triggers against it
 * and against the latest scan results. start registers a Wi-Fi-only network callback that keeps
 * connectedBssid current and also reads an initial value; stop unregisters that callback. check
 * reads triggers from Prefs, builds a WifiMatchResult for each enabled trigger and writes a
 * count-to-threshold pair into AppState.wifiMatches, which AutoCombine.wifiReady compares.
 * Connect-mode triggers see a BSSID only after start has run.
 */
package com.oblelor.dialer.host

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.TransportInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.store.Prefs

class WifiChecker(private val ctx: Context) {
    private val wifiManager = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Volatile because the network callback may write it on a different thread than the one
     * running check; null means not connected or BSSID unknown.
     */
    @Volatile var connectedBssid: String? = null
        private set

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Подписывается на изменения Wi-Fi-сети через NetworkCallback.
     * API 29+: BSSID берётся из TransportInfo (onCapabilitiesChanged).
     * API < 29: BSSID читается из WifiManager.connectionInfo.
     */
    fun start() {
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Any failure reading transportInfo leaves the BSSID null instead of breaking
                    // the callback.
                    val info: TransportInfo? = try { caps.transportInfo } catch (_: Throwable) { null }
                    connectedBssid = (info as? WifiInfo)?.bssid
                } else {
                    // На API < 29 BSSID недоступен через callback — fallback на WifiManager.
                    updateConnectedBssid()
                }
            }

            override fun onLost(network: Network) {
                connectedBssid = null
            }
        }
        try {
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()
            // If registration fails, connectedBssid only gets the one-time value read below.
            connectivityManager.registerNetworkCallback(request, networkCallback!!)
        } catch (_: Exception) {}
        updateConnectedBssid()
    }

    fun stop() {
        networkCallback?.let {
            try { connectivityManager.unregisterNetworkCallback(it) } catch (_: Exception) {}
        }
        networkCallback = null
    }

    private fun updateConnectedBssid() {
        try {
            @Suppress("DEPRECATION")
            val bssid = wifiManager.connectionInfo?.bssid
            // That fixed address is treated the same as no BSSID.
            connectedBssid = if (bssid == null || bssid == "02:00:00:00:00:00") null else bssid
        } catch (_: Exception) {}
    }

    /**
     * Проверяет Wi-Fi-триггеры: по результатам скана (режим «fingerprint»)
     * или по подключённой сети (режим «connect»), обновляя AppState.wifiMatches.
     */
    fun check(): Map<String, WifiMatchResult> {
        val triggers = Prefs.allWifiTriggers()
        if (triggers.isEmpty()) return emptyMap()
        val scanResults =
            try { wifiManager.scanResults }
            catch (_: Exception) { emptyList() }
        // Both sides are upper-cased, so matching ignores letter case; a null scan list gives an
        // empty set.
        val discoveredSet = scanResults?.map { it.BSSID.uppercase() }?.toSet() ?: emptySet()
        val results = mutableMapOf<String, WifiMatchResult>()
        for ((key, trigger) in triggers) {
            // Disabled triggers and unknown modes get no result and leave any earlier wifiMatches
            // entry unchanged.
            if (!trigger.enabled) continue
            when (trigger.mode) {
                "fingerprint" -> {
                    val savedSet = trigger.bssids.map { it.uppercase() }.toSet()
                    val matchCount = discoveredSet.intersect(savedSet).size
                    // For example, saved {A,B,C} with a scan seeing A and C and minMatch 2 gives
                    // matchCount 2 and triggered true.
                    val triggered = matchCount >= trigger.minMatch
                    results[key] = WifiMatchResult(triggered = triggered, matchCount = matchCount, totalCount = savedSet.size, threshold = trigger.minMatch)
                    // AutoCombine.wifiReady treats this pair as ready when the first value is at
                    // least the second.
                    AppState.wifiMatches[key] = matchCount to trigger.minMatch
                }
                "connect" -> {
                    val target = trigger.connectBssid.uppercase()
                    val triggered = connectedBssid?.uppercase() == target
                    results[key] = WifiMatchResult(triggered = triggered, matchCount = if (triggered) 1 else 0, totalCount = 1, threshold = 1)
                    // Connect mode encodes its result as 1 to 1 or 0 to 1, so the same comparison
                    // works.
                    AppState.wifiMatches[key] = if (triggered) 1 to 1 else 0 to 1
                }
            }
        }
        return results
    }
}
