/*
 * Checkbox handler in which true adds the BLE object's id to editBles and false removes it.
 * Because editBles is a set, adding the same id twice leaves one entry.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.BleObject

internal class EditBleToggled(
    private val b: BleObject,
    private val editBles: MutableState<Set<Int>>
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        editBles.value = if (v) editBles.value + b.id else editBles.value - b.id
    }
}
