/*
 * Handles a location result like GeoPointFetchCallback: it clears fetching, then passes the
 * coordinates to onChange or shows the timeout message when the pair is null.
 */
package com.oblelor.dialer.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.oblelor.dialer.R

internal class GeoPointPermissionCallback(
    private val onChange: (Double, Double) -> Unit,
    private val snack: (String) -> Unit,
    private val ctx: Context,
    private val fetching: MutableState<Boolean>
) : (Pair<Double, Double>?) -> Unit {
    override fun invoke(latLon: Pair<Double, Double>?) {
        fetching.value = false
        if (latLon != null) {
            // first is latitude and second is longitude.
            onChange(latLon.first, latLon.second)
        } else {
            snack(ctx.getString(R.string.action_gps_timeout))
        }
    }
}
