package com.oblelor.dialer.ui

import com.oblelor.dialer.store.Prefs

// Default callback for the geo point editor: ignores the picked point and corridors.
internal object GeoPointEditorNoOp : (Pair<Double, Double>?, List<List<Prefs.GeoPoint>>) -> Unit {
    /**
     * Does nothing for any input, including a null point.
     */
    override fun invoke(point: Pair<Double, Double>?, corridors: List<List<Prefs.GeoPoint>>) {}
}
