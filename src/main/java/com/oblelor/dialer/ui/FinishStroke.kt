/*
 * Drag-end callback that holds the map view and the shared stroke, route, gate, drawing and
 * version state, and hands them all to finishStroke when the drag ends.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

private class FinishStroke(
    private val mapView: MapView,
    private val stroke: SnapshotStateList<Offset>,
    private val lines: SnapshotStateList<List<GeoPoint>>,
    private val gate: MutableState<GeoPoint?>,
    private val drawing: MutableState<Boolean>,
    private val version: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // All the work of ending the stroke is done in finishStroke.
        finishStroke(mapView, stroke, lines, gate, drawing, version)
    }
}
