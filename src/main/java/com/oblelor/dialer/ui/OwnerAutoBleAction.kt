/*
 * Click handler that stores the whole BLE object, not just its id, in the shared owner-auto state.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.BleObject

internal class OwnerAutoBleAction(
    private val b: BleObject,
    private val ownerAutoForBle: MutableState<BleObject?>
) : () -> Unit {
    override fun invoke() {
        ownerAutoForBle.value = b
    }
}
