/*
 * Runs one guest time sync against a device address and reports whether the write succeeded. It
 * returns false instead of throwing when Bluetooth is off, the address is invalid or connecting
 * raises SecurityException.
 */
package com.oblelor.dialer.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.content.Context
import com.oblelor.dialer.data.GuestBleObject
import com.oblelor.dialer.host.HostService
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

@SuppressLint("MissingPermission")
suspend fun syncTimeOnlyGuest(ctx: Context, address: String, obj: GuestBleObject): Boolean {
    val mgr = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    val adapter = mgr.adapter ?: return false
    if (!adapter.isEnabled) return false
    val device = try {
        adapter.getRemoteDevice(address)
    } catch (_: Throwable) {
        return false
    }
    val deferred = CompletableDeferred<Boolean>()
    val cb = SyncTimeCallback(deferred, obj)
    val gatt: BluetoothGatt? = try {
        device.connectGatt(ctx, false, cb, BluetoothDevice.TRANSPORT_LE)
    } catch (_: SecurityException) {
        return false
    }
    // Waits at most 8000 ms; a timeout yields null and so false.
    val ok = withTimeoutOrNull(8000) { deferred.await() } ?: false
    // Still incomplete means the callback never reached finish, so the client is disconnected and
    // closed here rather than left open.
    if (!deferred.isCompleted) {
        try { gatt?.disconnect() } catch (_: Exception) {}
        try { gatt?.close() } catch (_: Exception) {}
    }
    HostService.instance?.log(
        "BLE guest time-sync: kid=${obj.localKeyId} bid=${obj.bleId} result=$ok"
    )
    return ok
}
