/*
 * Map update callback that redraws the map from captured settings and shared route, gate, location
 * and version state. Each call reads the version counter first, so a change to that counter makes
 * this update run again, and then it passes everything to redraw.
 */
package com.oblelor.dialer.ui

import android.graphics.drawable.Drawable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

private class RedrawMapView(
    private val mapView: MapView,
    private val readOnly: Boolean,
    private val gate: MutableState<GeoPoint?>,
    private val lines: SnapshotStateList<List<GeoPoint>>,
    private val hasLocPerm: Boolean,
    private val myLoc: MyLocationNewOverlay,
    private val relocate: MutableState<Boolean>,
    private val version: MutableIntState,
    private val gateRadiusM: Int,
    private val gateColor: Int,
    private val routeColor: Int,
    private val pinIcon: Drawable?,
) : (MapView) -> Unit {
    /**
     * The view argument is not used; redraw always works on the captured mapView.
     */
    override fun invoke(it: MapView) {
        // Read so the update runs again whenever the version changes.
        version.intValue
        redraw(
            mapView, readOnly, gate, lines, hasLocPerm, myLoc,
            relocate, version, gateRadiusM, gateColor, routeColor, pinIcon,
        )
    }
}
