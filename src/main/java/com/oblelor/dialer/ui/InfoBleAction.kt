/*
 * Click handler that selects a BLE object for the info view by storing its id in shared state.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.BleObject

internal class InfoBleAction(
    private val b: BleObject,
    private val infoBleId: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        infoBleId.value = b.id
    }
}
