/*
 * Ends a location fetch: the coordinates go to onChange, or a null result shows the GPS timeout
 * message through snack.
 */
package com.oblelor.dialer.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.oblelor.dialer.R

internal class GeoPointFetchCallback(
    private val onChange: (Double, Double) -> Unit,
    private val snack: (String) -> Unit,
    private val ctx: Context,
    private val fetching: MutableState<Boolean>
) : (Pair<Double, Double>?) -> Unit {
    override fun invoke(latLon: Pair<Double, Double>?) {
        // Reset on both paths, so a timeout also ends the fetching state.
        fetching.value = false
        if (latLon != null) {
            val (lat, lon) = latLon
            onChange(lat, lon)
        } else {
            snack(ctx.getString(R.string.action_gps_timeout))
        }
    }
}
