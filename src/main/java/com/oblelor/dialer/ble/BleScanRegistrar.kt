/*
 * Decides from the stored objects whether BLE scanning should run. Either way it first stops any
 * pending-intent scan aimed at BleScanReceiver. With nothing to scan for it also stops the active
 * scanner; otherwise only the active scanner is started.
 */
package com.oblelor.dialer.ble

import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Build
import com.oblelor.dialer.host.HostService
import com.oblelor.dialer.store.Prefs

object BleScanRegistrar {
    /**
     * The request code and receiver intent identify the PendingIntent, so stopScan matches a scan
     * registered with the same pair.
     */
    private const val REQUEST_CODE = 19525

    fun ensure(ctx: Context) {
        val svc = HostService.instance

        val homeObjs = Prefs.bleObjects
        val guestKeys = Prefs.guestKeys
        // True when any guest key has at least one incoming object; an empty guest list gives
        // false.
        val hasGuestInc = guestKeys.any { Prefs.getIncomingBleObjects(it.localId).isNotEmpty() }
        val hasBLE = homeObjs.isNotEmpty() || hasGuestInc

        if (!hasBLE) {
            svc?.log("BLE registrar: no objects, cancel scan")
            cancel(ctx)
            BleActiveScanner.stop()
            return
        }

        cancel(ctx)
        BleActiveScanner.ensure(ctx)
    }

    fun cancel(ctx: Context) {
        val bm = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return
        val scanner = bm.adapter?.bluetoothLeScanner ?: return
        try {
            scanner.stopScan(buildPendingIntent(ctx))
        } catch (_: Exception) {}
    }

    private fun buildPendingIntent(ctx: Context): PendingIntent {
        val intent = Intent(ctx, BleScanReceiver::class.java)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        return PendingIntent.getBroadcast(ctx, REQUEST_CODE, intent, flags)
    }
}
