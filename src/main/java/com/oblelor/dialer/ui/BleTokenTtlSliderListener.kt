/*
 * Turns a slider position into a BLE token TTL level and saves it for this key and BLE id, but
 * only when the level changes.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

import com.oblelor.dialer.store.Prefs

internal class BleTokenTtlSliderListener(
    private val keyId: Int,
    private val bleId: Int,
    private val idx: MutableState<Int>,
) : (Float) -> Unit {
    override fun invoke(v: Float) {
        // Truncates and clamps, so 2.7 picks level 2 and a negative value picks level 0.
        val i = v.toInt().coerceIn(0, BLE_TTL_LEVELS.lastIndex)
        if (i != bleTokenTtlIndex(idx)) {
            setBleTokenTtlIndex(idx, i)
            Prefs.setBleTokenTtl(keyId, bleId, BLE_TTL_LEVELS[i])
        }
    }
}
