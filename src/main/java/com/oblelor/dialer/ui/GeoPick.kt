/*
 * Callback for a picked location that wraps the latitude and longitude in a GeoUpdate for
 * saveGuestTemplate; either value may be null, and GeoUpdate stores nulls as given.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.store.Prefs

internal class GeoPick(
    private val t: Prefs.GuestTemplate,
    private val bleId: Int?,
    private val keyId: Int,
    private val isIncoming: Boolean,
    private val numId: Int,
    private val refresh: MutableState<Int>,
) : (Double?, Double?) -> Unit {
    override fun invoke(la: Double?, lo: Double?) {
        saveGuestTemplate(t, bleId, keyId, isIncoming, numId, refresh, GeoUpdate(la, lo))
    }
}
