/*
 * Keeps at most one low-latency BLE scan running for the whole app; ensure starts it and stop ends
 * it. The scanner and callback fields hold the running scan, and both synchronized methods set or
 * clear them together. Each result batch is wrapped in an Intent and handed straight to a new
 * BleScanReceiver. The receiver is called on the scan callback's thread, not through a broadcast.
 */
package com.oblelor.dialer.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.oblelor.dialer.host.HostService

/**
 * The BLE scan that runs while the app has locks: adverts with the locks' manufacturer id go, as
 * they come, to BleScanReceiver's logic, as a system scan's PendingIntent would hand them.
 */
@SuppressLint("MissingPermission")
object BleActiveScanner {
    /**
     * Both fields are set only after startScan returns, so a non-null callback means a scan is
     * running.
     */
    private var scanner: BluetoothLeScanner? = null
    private var callback: ScanCallback? = null

    /** Scanning may run: Bluetooth is on and the app may scan. */
    fun gateOpen(ctx: Context): Boolean {
        val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter ?: return false
        // From Android 12 onward scanning needs BLUETOOTH_SCAN; older versions need fine location.
        val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_SCAN else Manifest.permission.ACCESS_FINE_LOCATION
        return adapter.isEnabled && ctx.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED
    }

    /** Starts the scan unless it runs already or the gate is closed. */
    @Synchronized
    fun ensure(ctx: Context) {
        // A second call while scanning does nothing, as does a call with Bluetooth off or the
        // permission missing.
        if (callback != null || !gateOpen(ctx)) return
        val app = ctx.applicationContext
        val s = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner ?: return
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) = deliver(app, listOf(result))
            override fun onBatchScanResults(results: MutableList<ScanResult>) = deliver(app, results)
            // stop clears the fields, so a later ensure can start a new scan.
            override fun onScanFailed(errorCode: Int) {
                HostService.instance?.log("BLE active scan failed code=$errorCode")
                stop()
            }
        }
        // The empty data array matches any advert that carries manufacturer data under COMPANY_ID.
        val filter = ScanFilter.Builder().setManufacturerData(BleCrypto.COMPANY_ID, ByteArray(0)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // If startScan throws, the fields stay null and the next ensure tries again.
        try {
            s.startScan(listOf(filter), settings, cb)
        } catch (e: Exception) {
            HostService.instance?.log("BLE active scan: ${e.javaClass.simpleName}")
            return
        }
        scanner = s
        callback = cb
    }

    @Synchronized
    fun stop() {
        val cb = callback ?: return
        // A failing stopScan is ignored so that the fields are still cleared.
        try { scanner?.stopScan(cb) } catch (_: Exception) {}
        callback = null
        scanner = null
    }

    /**
     * ensure checks the gate again, so with Bluetooth off restart leaves scanning stopped.
     */
    fun restart(ctx: Context) {
        stop()
        ensure(ctx)
    }

    private fun deliver(ctx: Context, results: List<ScanResult>) {
        // An empty batch is dropped.
        if (results.isEmpty()) return
        // Builds the same extra that a system scan's PendingIntent carries, so BleScanReceiver
        // handles it the same way.
        val intent = Intent(ctx, BleScanReceiver::class.java)
            .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, ArrayList(results))
        BleScanReceiver().onReceive(ctx, intent)
    }
}
