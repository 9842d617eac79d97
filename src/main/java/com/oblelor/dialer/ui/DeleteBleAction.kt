package com.oblelor.dialer.ui

internal class DeleteBleAction(
    private val b: com.oblelor.dialer.data.BleObject,
    private val deleteBleId: androidx.compose.runtime.MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // Only records the id. Nothing is removed until something acts on deleteBleId.
        deleteBleId.value = b.id
    }
}
