package com.oblelor.dialer.ui

internal class EditBleAction(
    private val b: com.oblelor.dialer.data.BleObject,
    private val editBleId: androidx.compose.runtime.MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // Publishes this object's id so code observing editBleId can react to it.
        editBleId.value = b.id
    }
}
