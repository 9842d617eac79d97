package com.oblelor.dialer.ui

import com.oblelor.dialer.store.Prefs

internal class GeoPick(
    private val t: Prefs.GuestTemplate,
    private val bleId: Int?,
    private val keyId: Int,
    private val isIncoming: Boolean,
    private val numId: Int,
    private val refresh: androidx.compose.runtime.MutableState<Int>,
) : (Double?, Double?) -> Unit {
    override fun invoke(la: kotlin.Double?, lo: kotlin.Double?) {
        // Either coordinate may be null; both are passed on to GeoUpdate as they are.
        saveGuestTemplate(t, bleId, keyId, isIncoming, numId, refresh, GeoUpdate(la, lo))
    }
}
