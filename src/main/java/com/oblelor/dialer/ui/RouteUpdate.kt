package com.oblelor.dialer.ui

import com.oblelor.dialer.store.Prefs

/**
 * A null pair leaves geoLat and geoLon as they were. An empty list clears the stored corridors.
 */
internal class RouteUpdate(
    private val pair: Pair<Double, Double>?,
    private val cs: List<List<Prefs.GeoPoint>>,
) : (Prefs.GuestTemplate) -> Prefs.GuestTemplate {
    // Any corridor switches the template to route mode; none falls back to a zone.
    override fun invoke(it: Prefs.GuestTemplate): Prefs.GuestTemplate = it.copy(
        geoLat = pair?.first ?: it.geoLat,
        geoLon = pair?.second ?: it.geoLon,
        geoMode = if (cs.isNotEmpty()) "route" else "zone",
        corridors = cs
    )
}
