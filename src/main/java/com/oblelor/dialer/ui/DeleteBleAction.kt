/*
 * Click handler that marks a BLE object for deletion by storing its id in shared state.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.BleObject

internal class DeleteBleAction(
    private val b: BleObject,
    private val deleteBleId: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        deleteBleId.value = b.id
    }
}
