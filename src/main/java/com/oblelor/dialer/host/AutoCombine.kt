/*
 * Decides whether a guest template's trigger fires by reading geo, Wi-Fi, time and BLE signals
 * from AppState. matched collects one boolean per enabled source and joins them with AND when
 * combineMode is "all", otherwise with OR.
 */
package com.oblelor.dialer.host

import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.store.Prefs
import java.util.Calendar

object AutoCombine {
    private const val OUTSIDE_RECENT_MS = 5 * 60_000L

    // ── источники-сигналы триггера ────────────────────────────────────────
    fun outsideEntry(key: String): Boolean {
        val t = AppState.lastOutOfOrangeAt[key] ?: 0L
        // Counts only an exit recorded after the service started and less than five minutes ago.
        return t > AppState.serviceStartedAt.value && System.currentTimeMillis() - t < OUTSIDE_RECENT_MS
    }

    fun geoReady(tpl: Prefs.GuestTemplate, key: String): Boolean =
        tpl.geoMode != "route" && AppState.geoMatched[key] == true && outsideEntry(key)

    fun wifiReady(key: String): Boolean {
        val m = AppState.wifiMatches[key] ?: return false
        return m.first >= m.second
    }

    fun timeReady(tpl: Prefs.GuestTemplate): Boolean {
        // In any mode other than "all", the time source always counts as not ready.
        if (tpl.combineMode != "all") return false
        if (!tpl.timeEnabled || tpl.timeEntries.isEmpty()) return false
        val cal = Calendar.getInstance()
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so Sunday gives (1+5)%7=6 and Monday gives
        // 0.
        val day = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 // Пн=0..Вс=6
        val nowMin = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        return tpl.timeEntries.any { day in it.weekdays && it.toMin > it.fromMin && nowMin in it.fromMin until it.toMin }
    }

    fun matched(tpl: Prefs.GuestTemplate, key: String, bleReady: Boolean?): Boolean {
        val res = buildList {
            if (tpl.geoEnabled && tpl.geoMode != "route") add(geoReady(tpl, key))
            if (tpl.wifiEnabled) add(wifiReady(key))
            if (tpl.timeEnabled) add(timeReady(tpl))
            if (tpl.bleEnabled && bleReady != null) add(bleReady)
        }
        // With no enabled source, or with only BLE enabled and bleReady null, the template does
        // not match.
        if (res.isEmpty()) return false
        return if (tpl.combineMode == "all") res.all { it } else res.any { it }
    }
}
