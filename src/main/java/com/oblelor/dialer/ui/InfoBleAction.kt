package com.oblelor.dialer.ui

internal class InfoBleAction(
    private val b: com.oblelor.dialer.data.BleObject,
    private val infoBleId: androidx.compose.runtime.MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // Publishes this object's id so code observing infoBleId can react to it.
        infoBleId.value = b.id
    }
}
