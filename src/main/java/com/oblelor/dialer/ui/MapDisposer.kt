/*
 * Cleanup result for a disposable effect that turns off the overlay's location tracking, then
 * pauses and detaches the map view, in that order.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.DisposableEffectResult
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

private class MapDisposer(
    private val myLoc: MyLocationNewOverlay,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        myLoc.disableMyLocation()
        mapView.onPause()
        mapView.onDetach()
    }
}
