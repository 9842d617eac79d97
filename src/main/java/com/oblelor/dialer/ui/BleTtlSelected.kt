/*
 * Click handler that stores the key id, the BLE object id and the object's label in bleTtlFor,
 * using a fixed fallback when the label is blank.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.BleObject
import com.oblelor.dialer.data.HostKeyInfo

internal class BleTtlSelected(
    private val k: HostKeyInfo,
    private val b: BleObject,
    private val bleTtlFor: MutableState<Triple<Int, Int, String>?>
) : () -> Unit {
    override fun invoke() {
        bleTtlFor.value = Triple(k.id, b.id, b.label.ifBlank { "BLE-объект" })
    }
}
