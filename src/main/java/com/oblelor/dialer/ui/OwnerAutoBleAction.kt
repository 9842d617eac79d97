package com.oblelor.dialer.ui

internal class OwnerAutoBleAction(
    private val b: com.oblelor.dialer.data.BleObject,
    private val ownerAutoForBle: androidx.compose.runtime.MutableState<com.oblelor.dialer.data.BleObject?>
) : () -> Unit {
    override fun invoke() {
        // Stores the whole object, not its id as the sibling actions do.
        ownerAutoForBle.value = b
    }
}
