package com.oblelor.dialer.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/**
 * Pointer-drag gesture listener that builds the screen-space [stroke] path while drawing,
 * and hands it to [finishStroke] when the drag ends.
 */
private suspend fun PointerInputScope.detectStrokes(
    stroke: SnapshotStateList<Offset>,
    mapView: MapView,
    lines: SnapshotStateList<List<GeoPoint>>,
    gate: MutableState<GeoPoint?>,
    drawing: MutableState<Boolean>,
    version: MutableIntState,
) = detectDragGestures(
    onDragStart = StartStroke(stroke),
    onDragEnd = FinishStroke(mapView, stroke, lines, gate, drawing, version),
    onDragCancel = CancelStroke(stroke, drawing),
    onDrag = AddStrokePoint(stroke),
)
