/*
 * Drives one GATT exchange that writes a time-sync payload, built from a guest object's key and
 * BLE id, to the time characteristic. Each callback starts the next step: connecting requests an
 * MTU, the MTU reply starts service discovery, discovery issues the write, and the write result
 * ends the session. Every failure and the final write go through finish, which closes the client
 * and completes the deferred that syncTimeOnlyGuest awaits.
 */
package com.oblelor.dialer.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.os.Build
import com.oblelor.dialer.data.GuestBleObject
import com.oblelor.dialer.host.HostService
import kotlinx.coroutines.CompletableDeferred

@SuppressLint("MissingPermission")
class SyncTimeCallback(
    private val deferred: CompletableDeferred<Boolean>,
    private val obj: GuestBleObject
) : BluetoothGattCallback() {

    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                // Clear the cached GATT table through the hidden refresh() method
                try { g.javaClass.getMethod("refresh").invoke(g) } catch (_: Throwable) {}
                try {
                    // Any MTU answer, even a failed one, moves on to discovery in onMtuChanged;
                    // only a throwing request ends the session here.
                    g.requestMtu(64)
                } catch (_: Exception) {
                    finish(g, false)
                }
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                // A drop before finish() reports failure and closes the client; an earlier result stays.
                finish(g, false)
            }
        }
    }

    override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
        try {
            g.discoverServices()
        } catch (_: Exception) {
            finish(g, false)
        }
    }

    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
        // Prefers the service instance that actually carries the time characteristic, since
        // several services can share SVC_UUID; otherwise it takes getService's first match, which
        // may then fail the check below.
        val service = g.services.firstOrNull {
            it.uuid == BleFire.SVC_UUID && it.getCharacteristic(BleFire.CHAR_TIME_UUID) != null
        } ?: g.getService(BleFire.SVC_UUID)
        if (service == null) {
            finish(g, false)
            return
        }
        val ch = service.getCharacteristic(BleFire.CHAR_TIME_UUID)
        if (ch == null) {
            finish(g, false)
            return
        }
        val payload = BleCrypto.buildTimeSync(obj.guestKey, obj.bleId, System.currentTimeMillis())
        try {
            // API 33 and later pass the bytes with the write call; older versions stage the value
            // and write type on the characteristic first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(ch, payload, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
            } else {
                @Suppress("DEPRECATION")
                ch.value = payload
                @Suppress("DEPRECATION")
                ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                @Suppress("DEPRECATION")
                g.writeCharacteristic(ch)
            }
        } catch (_: Exception) {
            finish(g, false)
        }
    }

    override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
        HostService.instance?.log(
            "BLE guest time-sync: write status=$status bleId=${obj.bleId}"
        )
        finish(g, status == BluetoothGatt.GATT_SUCCESS)
    }

    private fun finish(g: BluetoothGatt, ok: Boolean) {
        try { g.disconnect() } catch (_: Exception) {}
        try { g.close() } catch (_: Exception) {}
        // The deferred completes only once, so the first outcome wins; later calls, such as the
        // disconnect after a finished write, only repeat disconnect and close.
        if (!deferred.isCompleted) deferred.complete(ok)
    }
}
