/*
 * Turns a slider position into a whole-metre BLE radius and passes it as a BleRadiusValueUpdate to
 * saveGuestTemplate.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.store.Prefs

internal class BleRadiusSliderChange(
    private val ownerMax: Int?,
    private val t: Prefs.GuestTemplate,
    private val bleId: Int?,
    private val keyId: Int,
    private val isIncoming: Boolean,
    private val numId: Int,
    private val refresh: MutableState<Int>,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // toInt truncates, so 12.7 becomes 12, and the clamp uses the same bounds as the slider.
        val coerced = value.toInt().coerceIn(1, ownerMax ?: 30)
        saveGuestTemplate(t, bleId, keyId, isIncoming, numId, refresh, BleRadiusValueUpdate(coerced))
    }
}
