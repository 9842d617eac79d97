package com.oblelor.dialer.ble

import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.BleObject

/**
 * Replaces the [BleObject] in [AppState.bleObjects] whose id matches [obj] with [updated].
 */
internal fun notifyOwnerFired(updated: BleObject, obj: BleObject) {
    val idx = AppState.bleObjects.indexOfFirst { it.id == obj.id }
    // Only the first matching id is replaced; with no match the list stays unchanged.
    if (idx >= 0) AppState.bleObjects[idx] = updated
}
