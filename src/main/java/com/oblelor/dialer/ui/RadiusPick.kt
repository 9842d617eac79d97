/*
 * Callback for a radius picked in RadiusEditor that passes the new value to saveGuestTemplate as a
 * RadiusValueUpdate; the value is not clamped here.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.store.Prefs

internal class RadiusPick(
    private val t: Prefs.GuestTemplate,
    private val bleId: Int?,
    private val keyId: Int,
    private val isIncoming: Boolean,
    private val numId: Int,
    private val refresh: MutableState<Int>,
) : (Int) -> Unit {
    override fun invoke(newR: Int) {
        saveGuestTemplate(t, bleId, keyId, isIncoming, numId, refresh, RadiusValueUpdate(newR))
    }
}
