/*
 * Callback for a drawn route that hands the optional coordinate pair and the corridor lists to
 * saveGuestTemplate as a RouteUpdate. That update keeps the old coordinates when the pair is null,
 * and it picks route or zone mode according to whether the corridor list is empty.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.store.Prefs

internal class RoutePick(
    private val t: Prefs.GuestTemplate,
    private val bleId: Int?,
    private val keyId: Int,
    private val isIncoming: Boolean,
    private val numId: Int,
    private val refresh: MutableState<Int>,
) : (Pair<Double, Double>?, List<List<Prefs.GeoPoint>>) -> Unit {
    override fun invoke(pair: Pair<Double, Double>?, cs: List<List<Prefs.GeoPoint>>) {
        saveGuestTemplate(t, bleId, keyId, isIncoming, numId, refresh, RouteUpdate(pair, cs))
    }
}
