/*
 * Click handler that selects a BLE object for editing by storing its id in shared state.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.BleObject

internal class EditBleAction(
    private val b: BleObject,
    private val editBleId: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        editBleId.value = b.id
    }
}
