/*
 * Drag callback that appends each new pointer position to the shared in-progress stroke list.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

private class AddStrokePoint(
    private val stroke: SnapshotStateList<Offset>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(it: PointerInputChange, offset: Offset) {
        // Stores the absolute position and ignores the drag delta offset.
        stroke.add(it.position)
    }
}
