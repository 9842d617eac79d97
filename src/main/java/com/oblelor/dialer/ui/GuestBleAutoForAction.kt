/*
 * Click handler that copies a guest BLE object's identifiers and display title into shared Compose
 * state for whoever observes it.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.GuestBleObject

internal class GuestBleAutoForAction(
    private val gb: GuestBleObject,
    private val guestBleAutoFor: MutableState<Triple<Int?, Int?, String>>,
) : () -> Unit {
    override fun invoke() {
        // Blank labels fall back to a generic title
        val title = gb.label.ifBlank { "BLE-объект" }
        // Either id may be null; the triple passes them on unchanged, and each click overwrites
        // the previous value.
        guestBleAutoFor.value = Triple(gb.localKeyId, gb.bleId, title)
    }
}
