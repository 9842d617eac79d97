/*
 * Template transform that sets geoLat and geoLon to the given values, including nulls, and copies
 * every other field unchanged.
 */
package com.oblelor.dialer.ui

import com.oblelor.dialer.store.Prefs

internal class GeoUpdate(
    private val la: Double?,
    private val lo: Double?,
) : (Prefs.GuestTemplate) -> Prefs.GuestTemplate {
    override fun invoke(it: Prefs.GuestTemplate): Prefs.GuestTemplate = it.copy(geoLat = la, geoLon = lo)
}
