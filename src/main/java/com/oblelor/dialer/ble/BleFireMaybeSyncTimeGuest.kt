package com.oblelor.dialer.ble

import android.content.Context

import com.oblelor.dialer.data.GuestBleObject

/**
 * Runs a single [syncTimeOnlyGuest] for the guest BLE object, records the time of a
 * successful sync under [key] in [BleFire.lastGuestTimeSyncAt] and always clears [key] from
 * [BleFire.guestTimeSyncInFlight].
 */
internal suspend fun runGuestTimeSync(
    ctx: Context,
    obj: GuestBleObject,
    targetAddress: String,
    key: String
) {
    try {
        if (syncTimeOnlyGuest(ctx, targetAddress, obj)) {
            BleFire.lastGuestTimeSyncAt[key] = System.currentTimeMillis()
        }
    } finally {
        // Runs even when the sync throws or returns false, so the in-flight entry never outlives
        // this call.
        BleFire.guestTimeSyncInFlight.remove(key)
    }
}
