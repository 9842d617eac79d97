/*
 * Moves the map to the device's last known position at zoom 18; if the overlay has no fix yet, the
 * call does nothing.
 */
package com.oblelor.dialer.ui

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/** Отцентровать карту на последней известной позиции устройства. */
internal class CorridorMapCenterOnLocation(
    private val myLoc: MyLocationNewOverlay,
    private val mapView: MapView,
) : () -> Unit {
    override fun invoke() {
        // myLocation is nullable until a fix exists, and returning early leaves both zoom and
        // center unchanged.
        val loc = myLoc.myLocation ?: return
        mapView.controller.setZoom(18.0)
        mapView.controller.animateTo(loc)
    }
}
