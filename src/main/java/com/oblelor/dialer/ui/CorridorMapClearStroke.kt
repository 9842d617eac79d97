/*
 * Ends a drawing session by emptying the in-progress stroke points and switching the shared
 * drawing flag off, so composables reading that state recompose.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset

/** Сбросить штрих и выйти из режима рисования. */
internal class CorridorMapClearStroke(
    private val stroke: SnapshotStateList<Offset>,
    private val drawingDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        stroke.clear()
        drawing = false
    }

    /**
     * Reads and writes go straight to the shared MutableState, so the write in invoke reaches
     * every holder of that state.
     */
    private var drawing: Boolean
        get() = drawingDelegate.value
        set(v) { drawingDelegate.value = v }
}
