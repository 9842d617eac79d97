/*
 * Removes the most recently added route and bumps the version counter. On an empty list neither
 * the lines nor the version change; a single remaining route becomes none.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.osmdroid.util.GeoPoint

/** Удалить один, самый последний, нарисованный маршрут. */
internal class CorridorMapUndoLine(
    private val lines: SnapshotStateList<List<GeoPoint>>,
    private val versionDelegate: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        if (lines.isNotEmpty()) {
            lines.removeAt(lines.lastIndex)
            versionDelegate.intValue++
        }
    }
}
