/*
 * Begins a new stroke only when a gate point exists and the route limit is not reached. It first
 * empties leftover stroke points and then raises the drawing flag. With no gate, or with the limit
 * set, the call changes nothing.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import org.osmdroid.util.GeoPoint

/** Начать новый штрих, если метка выставлена и предел не достигнут. */
internal class CorridorMapStartDrawing(
    private val gate: MutableState<GeoPoint?>,
    private val limit: Boolean,
    private val stroke: SnapshotStateList<Offset>,
    private val drawingDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (gate.value == null || limit) return
        stroke.clear()
        drawingDelegate.value = true
    }
}
