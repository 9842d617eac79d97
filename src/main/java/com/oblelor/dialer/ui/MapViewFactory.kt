/*
 * View factory that ignores the context and always returns the same prebuilt map view.
 */
package com.oblelor.dialer.ui

import android.content.Context
import org.osmdroid.views.MapView

private class MapViewFactory(private val mapView: MapView) : (Context) -> MapView {
    override fun invoke(it: Context) = mapView
}
