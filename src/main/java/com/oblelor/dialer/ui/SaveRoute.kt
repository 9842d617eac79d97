/*
 * Save action that converts the current gate and the drawn routes from map points into Prefs
 * points and passes them to onSave.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.oblelor.dialer.store.Prefs
import org.osmdroid.util.GeoPoint

private class SaveRoute(
    private val gate: MutableState<GeoPoint?>,
    private val onSave: (
        gate: Prefs.GeoPoint?,
        routes: List<List<Prefs.GeoPoint>>
    ) -> Unit,
    private val lines: SnapshotStateList<List<GeoPoint>>
) : () -> Unit {
    override fun invoke() {
        val g = gate.value
        onSave(
            g?.let { Prefs.GeoPoint(it.latitude, it.longitude) },
            lines.filter { it.size >= 2 }
                .map { l -> l.map { p -> Prefs.GeoPoint(p.latitude, p.longitude) } },
        )
    }
}
