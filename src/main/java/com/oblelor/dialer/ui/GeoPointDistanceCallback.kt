/*
 * Converts a received latitude/longitude pair into a whole-metre distance from fixed target
 * coordinates and publishes it through Compose state.
 */
package com.oblelor.dialer.ui

import android.location.Location
import androidx.compose.runtime.MutableState

// Stores the distance in metres between the received point and the target coordinates.
internal class GeoPointDistanceCallback(
    private val lat: Double,
    private val lon: Double,
    private val distanceM: MutableState<Int?>
) : (Pair<Double, Double>?) -> Unit {
    override fun invoke(latLon: Pair<Double, Double>?) {
        // A null pair leaves distanceM unchanged, so the previous distance stays.
        latLon?.let { (tlat, tlon) ->
            val target = Location("t").apply {
                latitude = lat
                longitude = lon
            }
            val tl = Location("m").apply {
                latitude = tlat
                longitude = tlon
            }
            // distanceTo gives Float metres; toInt truncates, e.g. 12.9 becomes 12.
            distanceM.value = tl.distanceTo(target).toInt()
        }
    }
}
