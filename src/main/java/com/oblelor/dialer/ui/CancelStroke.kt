/*
 * Drag-cancel callback that throws away the partial stroke and clears the drawing flag, so the
 * stroke is never finished or kept.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset

private class CancelStroke(
    private val stroke: SnapshotStateList<Offset>,
    private val drawing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        stroke.clear()
        drawing.value = false
    }
}
