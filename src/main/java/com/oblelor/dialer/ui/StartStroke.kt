/*
 * Drag-start callback that clears any earlier points and starts the stroke at the touch-down
 * position.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset

private class StartStroke(
    private val stroke: SnapshotStateList<Offset>,
) : (Offset) -> Unit {
    override fun invoke(it: Offset) {
        stroke.clear()
        stroke.add(it)
    }
}
