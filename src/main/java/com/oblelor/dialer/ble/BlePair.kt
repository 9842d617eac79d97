/*
 * Pairs the phone with a BLE peripheral and registers it as a server-side object. run drives the
 * steps in order: a scan filtered by service UUID and device name, a GATT exchange (either the
 * X25519 handshake or a simple secret write followed by an advertise scan), then numberAdd,
 * numberUpdate with an encrypted data cipher, and local storage in Prefs and AppState.bleObjects.
 * Each scan or GATT step turns Android callbacks into a suspend result through a
 * CompletableDeferred that the first outcome completes, bounded by withTimeoutOrNull. Progress
 * goes out through the State callback, and every exit from the scan failure onward re-runs
 * BleScanRegistrar.ensure.
 */
package com.oblelor.dialer.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid

import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.BleObject
import com.oblelor.dialer.host.HostService
import com.oblelor.dialer.net.Api
import com.oblelor.dialer.store.Crypto
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.store.Vault

import java.security.SecureRandom
import java.util.UUID

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

/// BLE pairing flow. Sequence:
/// 1. Scan for the ESP in pairing mode (service filter = SVC_UUID).
/// 2. Connect → discover services → read ESP's X25519 pubkey from CHAR_PAIR_PUB →
///    write our X25519 pubkey + device id to CHAR_PAIR_DONE.
/// 3. Register the object on the server via `numberAdd` and store the derived
///    `owner_secret` in its data cipher and locally.
object BlePair {
    /**
     * The service UUID is used both as the scan filter and for the GATT service lookup, so the
     * peripheral must advertise it and host the two characteristics below.
     */
    val SVC_UUID: UUID = UUID.fromString("656e7472-7869-7900-0000-426c45000001")
    val CHAR_PAIR_PUB_UUID: UUID = UUID.fromString("656e7472-7869-7900-00f0-426c45000001")
    val CHAR_PAIR_DONE_UUID: UUID = UUID.fromString("656e7472-7869-7900-00f1-426c45000001")

    /**
     * run emits these in the order Scanning, Found, Connecting, Handshake, then Done or Error;
     * Handshake is sent only after the GATT exchange has already succeeded.
     */
    sealed class State {
        object Scanning : State()
        data class Found(val device: BluetoothDevice, val rssi: Int) : State()
        object Connecting : State()
        object Handshake : State()
        data class Done(val result: Result) : State()
        data class Error(val message: String) : State()
    }

    /**
     * In the full handshake, ownerSecret is the derived pair secret and ownerDeviceId is our
     * random id. In simple mode, they are the random 32-byte secret we wrote and the id read back
     * from a verified advertise.
     */
    data class Result(
        val ownerSecret: ByteArray,
        val ownerDeviceId: Int,
        val esp: BluetoothDevice,
    )

    /// Run the full pairing flow on the IO dispatcher.
    /// Returns (objectId, Result) on success, null on failure.
    suspend fun run(
        ctx: Context,
        name: String,
        rssiThreshold: Int,
        simplePair: Boolean = false,
        progress: (State) -> Unit = {},
    ): Pair<Int, Result>? = withContext(Dispatchers.IO) {
        val mgr = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // These two early exits come before any scanning starts, so they skip
        // BleScanRegistrar.ensure, unlike every later failure path.
        val adapter = mgr.adapter ?: run { progress(State.Error("BLE adapter not available")); return@withContext null }
        if (!adapter.isEnabled) { progress(State.Error("Bluetooth выключен")); return@withContext null }

        progress(State.Scanning)
        // Stops the app's active scanner, ignoring failures, and waits 1 s before the pair scan
        // starts.
        try { BleActiveScanner.stop() } catch (_: Throwable) {}
        kotlinx.coroutines.delay(1000)
        // Each scan attempt can wait up to 15 s, so finding nothing costs about 1 + 15 + 3 + 15 =
        // 34 s before the error is reported.
        var dev = scanForEsp(adapter)
        if (dev == null) {
            HostService.instance?.log("BLE pair: first scan attempt failed, retrying in 3s")
            kotlinx.coroutines.delay(3000)
            dev = scanForEsp(adapter)
        }
        dev ?: run {
            progress(State.Error("Устройство в режиме сопряжения не найдено"))
            // Background scanning is re-ensured on this and every later failure path, as on success.
            try { BleScanRegistrar.ensure(ctx) } catch (_: Throwable) {}
            return@withContext null
        }
        progress(State.Found(dev.device, dev.rssi))
        progress(State.Connecting)
        kotlinx.coroutines.delay(500)

        // The full handshake passes no adapter because it needs no second scan; simple mode scans
        // again after writing its secret.
        val r = if (!simplePair) handshake(ctx, dev.device) else handshakeSimple(ctx, dev.device, adapter)
        if (r == null) { progress(State.Error("Handshake не прошёл")); try { BleScanRegistrar.ensure(ctx) } catch (_: Throwable) {}; return@withContext null }
        progress(State.Handshake)

        // Both the device id and the secret must exist; they authenticate every Api call below.
        val did = Prefs.deviceId; val sec = Prefs.deviceSecret
        if (did == null || sec == null) { progress(State.Error("Устройство не зарегистрировано на сервере")); try { BleScanRegistrar.ensure(ctx) } catch (_: Throwable) {}; return@withContext null }

        // 1. Create server-side object shell.
        val added = try {
            // Creates the object with empty fields first, because the data cipher is built from
            // the id the server returns.
            Api.numberAdd(did, sec, "", "", "ble")
        } catch (e: Throwable) {
            HostService.instance?.log("BLE pair: numberAdd failed ${e.javaClass.simpleName} ${e.message}")
            progress(State.Error("Не удалось создать объект на сервере")); try { BleScanRegistrar.ensure(ctx) } catch (_: Throwable) {}; return@withContext null
        }
        // optInt returns 0 when "id" is missing or not numeric, so any id of 0 or below counts as
        // a failure.
        val objId = added.optInt("id", 0)
        if (objId <= 0) {
            HostService.instance?.log("BLE pair: numberAdd returned no id resp=$added")
            progress(State.Error("Сервер не вернул id: ${added.optString("error").ifBlank { "no id" }}")); try { BleScanRegistrar.ensure(ctx) } catch (_: Throwable) {}; return@withContext null
        }

        // 2. Build encrypted data_cipher with the BLE fields.
        val fields = mapOf(
            "label" to name,
            "ble_secret" to Crypto.base64UrlEncode(r.ownerSecret),
            "ble_did" to r.ownerDeviceId,
        )
        // The cipher is bound to objId, which is why it can only be built after numberAdd.
        val cipher = Vault.buildDataCipher(objId, fields)

        // 3. Push the cipher so server always has the current BLE material.
        try {
            val body = JSONObject().put("data_cipher", cipher)
            // If this fails, the shell created by numberAdd would be left without BLE material, so
            // the catch below deletes it.
            Api.numberUpdate(did, sec, objId, body)
        } catch (e: Throwable) {
            HostService.instance?.log("BLE pair: numberUpdate failed ${e.javaClass.simpleName} ${e.message}")
            // Best-effort rollback of the orphan shell.
            try { Api.numberDelete(did, sec, objId) } catch (_: Throwable) {}
            // Runs whether or not the server delete succeeded, dropping the local entry for objId.
            Prefs.removeObjectKey(objId)
            progress(State.Error("Не удалось сохранить ключ объекта"))
            try { BleScanRegistrar.ensure(ctx) } catch (_: Throwable) {}
            return@withContext null
        }

        // 4. Persist locally and publish to the in-memory object list.
        val obj = BleObject(
            id = objId,
            label = name,
            ownerSecret = r.ownerSecret,
            ownerDeviceId = r.ownerDeviceId,
            rssiThreshold = rssiThreshold,
        )
        // Saved locally only after the server holds the cipher, so a stored object always has a
        // matching server record.
        Prefs.updateBleObject(obj)
        // The in-memory list is changed on the main dispatcher; removing any entry with the same
        // id first keeps at most one entry per id.
        withContext(Dispatchers.Main) {
            AppState.bleObjects.removeAll { it.id == objId }
            AppState.bleObjects.add(obj)
        }
        try { BleScanRegistrar.ensure(ctx) } catch (_: Throwable) {}

        progress(State.Done(r))
        // The returned pair is (objectId, Result), and it matches the Result carried by the Done
        // state.
        objId to r
    }

    /// Simple pair: writes a random 32-byte secret to CHAR_PAIR_DONE, then takes
    /// the device id from an advertise verified with that secret.
    /// Returns Result(ownerSecret, espDeviceId, device).
    private suspend fun handshakeSimple(ctx: Context, device: BluetoothDevice, adapter: BluetoothAdapter): Result? {
        // This random value becomes ownerSecret directly; no key exchange takes place in this
        // mode.
        val ourSecret = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val done = CompletableDeferred<Boolean>()
        // The flow runs connect, then discoverServices, then a write to CHAR_PAIR_DONE, and
        // onCharacteristicWrite decides success.
        val cb = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        // A disconnect at any point finishes with false; after finish has already
                        // run, the check in finish makes it a no-op.
                        try { g.discoverServices() } catch (_: Exception) { finish(g, false) }
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> finish(g, false)
                }
            }
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                val svc = g.getService(SVC_UUID) ?: return finish(g, false)
                val ch = svc.getCharacteristic(CHAR_PAIR_DONE_UUID) ?: return finish(g, false)
                try {
                    // From API 33 the value is passed with the write call; older releases set it
                    // on the characteristic through the deprecated setters.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        g.writeCharacteristic(ch, ourSecret, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                    } else {
                        @Suppress("DEPRECATION") ch.value = ourSecret
                        @Suppress("DEPRECATION") ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        @Suppress("DEPRECATION") g.writeCharacteristic(ch)
                    }
                } catch (e: Exception) { finish(g, false) }
            }
            override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
                finish(g, status == BluetoothGatt.GATT_SUCCESS)
            }
            // Disconnects and closes the GATT, then completes done only if nothing has completed
            // it yet, so the first outcome wins.
            private fun finish(g: BluetoothGatt, ok: Boolean) {
                try { g.disconnect() } catch (_: Exception) {}
                try { g.close() } catch (_: Exception) {}
                if (!done.isCompleted) done.complete(ok)
            }
        }
        val gatt = try { device.connectGatt(ctx, false, cb) } catch (_: SecurityException) { return null }
        // The write must be confirmed within 10 s; a timeout counts as false.
        val ok = withTimeoutOrNull(10000) { done.await() } ?: false
        // On timeout finish never ran, so the connection is torn down here instead.
        if (!done.isCompleted) {
            try { gatt?.disconnect() } catch (_: Exception) {}
            try { gatt?.close() } catch (_: Exception) {}
        }
        if (!ok) return null
        // Take the device id from a fresh advertise verified with our secret.
        val did = scanForFreshAdvertise(adapter, ourSecret) ?: return null
        return Result(ourSecret, did, device)
    }

    /// Scans for an advertise whose manufacturer data verifies against the given
    /// secret and returns the device id it carries.
    private suspend fun scanForFreshAdvertise(adapter: BluetoothAdapter, pairSecret: ByteArray): Int? {
        val scanner = adapter.bluetoothLeScanner ?: return null
        val result = CompletableDeferred<Int?>()
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, sr: ScanResult) {
                val record = sr.scanRecord ?: return
                // Results without manufacturer data under BleCrypto.COMPANY_ID, or whose data does
                // not verify, are ignored and the scan keeps going.
                val mfr = record.getManufacturerSpecificData(BleCrypto.COMPANY_ID) ?: return
                val adv = BleCrypto.verifyAdvertise(pairSecret, mfr) ?: return
                if (!result.isCompleted) result.complete(adv.did)
            }
            override fun onScanFailed(errorCode: Int) { if (!result.isCompleted) result.complete(null) }
        }
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(SVC_UUID)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        try { scanner.startScan(listOf(filter), settings, cb) } catch (_: SecurityException) { return null }
        // Returns null on a 15 s timeout or a scan failure; the scan is stopped in both cases.
        val r = withTimeoutOrNull(15000) { result.await() }
        try { scanner.stopScan(cb) } catch (_: Exception) {}
        return r
    }

    // ---- private helpers ----

    private data class ScanHit(val device: BluetoothDevice, val rssi: Int)

    /**
     * Returns the first device that both matches the service filter and has the pair-mode name, or
     * null after 15 s, on a scan failure or when startScan throws.
     */
    private suspend fun scanForEsp(adapter: BluetoothAdapter): ScanHit? {
        val scanner = adapter.bluetoothLeScanner ?: return null
        val result = CompletableDeferred<ScanHit?>()
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, sr: ScanResult) {
                // Reading the name can throw SecurityException without the connect permission;
                // that case becomes null and never matches.
                val nm = try { sr.device.name } catch (_: SecurityException) { null }
                if (nm == "entrixy-pair" && !result.isCompleted) {
                    result.complete(ScanHit(sr.device, sr.rssi))
                }
            }
            override fun onScanFailed(errorCode: Int) {
                HostService.instance?.log("BLE pair scan: onScanFailed code=$errorCode")
                if (!result.isCompleted) result.complete(null)
            }
        }
        // Filter on the pair-mode service UUID; the callback additionally requires
        // the pair-mode device name.
        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(SVC_UUID))
            .build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        try {
            scanner.startScan(listOf(filter), settings, cb)
            HostService.instance?.log("BLE pair scan: started, filter svc=$SVC_UUID")
        } catch (e: SecurityException) { HostService.instance?.log("BLE pair scan: SecurityException ${e.message}"); return null }
        catch (e: Exception) { HostService.instance?.log("BLE pair scan: startScan threw ${e.javaClass.simpleName} ${e.message}"); return null }
        /**
         * Only the first matching result is kept; later hits are ignored because the deferred is
         * already complete.
         */
        val hit = withTimeoutOrNull(15_000) { result.await() }
        try { scanner.stopScan(cb) } catch (_: Exception) {}
        HostService.instance?.log("BLE pair scan: ${if (hit != null) "found ${hit.device.address}" else "timeout/failed"}")
        return hit
    }

    /// Reads ESP's pubkey from CHAR_PAIR_PUB, writes our pubkey + device id to
    /// CHAR_PAIR_DONE and derives `pair_secret`. Up to 3 attempts with 1 s
    /// spacing.
    private suspend fun handshake(ctx: Context, device: BluetoothDevice): Result? {
        // The same key pair and device id are reused across all three attempts, so a retry sends
        // the peripheral identical data.
        val ourPriv = BleCrypto.newX25519Private()
        val ourPub = BleCrypto.x25519Public(ourPriv)
        // Any Int is allowed, including negatives; it is encoded as four little-endian bytes in
        // the payload.
        val ourDeviceId = SecureRandom().nextInt()
        // Worst case is three attempts of 15 s each, plus a 1 s delay after each one, about 48 s.
        repeat(3) { attempt ->
            val r = handshakeOnce(ctx, device, ourPriv, ourPub, ourDeviceId, ::handshakeLog, attempt)
            if (r != null) return r
            kotlinx.coroutines.delay(1000)
        }
        return null
    }

    private fun handshakeLog(msg: String) {
        HostService.instance?.log("BLE pair: $msg")
    }

    private suspend fun handshakeOnce(
        ctx: Context,
        device: BluetoothDevice,
        ourPriv: ByteArray,
        ourPub: ByteArray,
        ourDeviceId: Int,
        log: (String) -> Unit,
        attempt: Int,
    ): Result? {
        // Completed with a Result on success or null on any failure; the first completion wins.
        val done = CompletableDeferred<Result?>()
        val cb = object : BluetoothGattCallback() {
            // Set only after the write to CHAR_PAIR_DONE has been issued, so onCharacteristicWrite
            // can succeed only after a valid key read.
            private var ourCapturedSecret: Result? = null

            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                log("attempt=$attempt connState status=$status newState=$newState")
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        // Services are not discovered automatically after connecting.
                        val ok = try { g.discoverServices() } catch (e: Exception) { log("discoverServices threw ${e.message}"); finish(g, null); return }
                        log("discoverServices issued ok=$ok")
                    }
                    // Completes with null without closing the GATT; the timeout branch of
                    // handshakeOnce then sees null and disconnects and closes it.
                    BluetoothProfile.STATE_DISCONNECTED -> { if (!done.isCompleted) done.complete(null) }
                }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                val svc = g.getService(SVC_UUID)
                val pubCh = svc?.getCharacteristic(CHAR_PAIR_PUB_UUID)
                log("servicesDiscovered status=$status svc=${svc != null} pubCh=${pubCh != null}")
                if (pubCh == null) {
                    finish(g, null); return
                }
                val ok = try { g.readCharacteristic(pubCh) } catch (e: Exception) { log("readCharacteristic threw ${e.message}"); finish(g, null); return }
                log("readCharacteristic CHAR_PAIR_PUB issued ok=$ok")
            }

            override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
                // Reads of other characteristics are ignored and leave the attempt waiting.
                if (ch.uuid != CHAR_PAIR_PUB_UUID) return
                val raw = ch.value
                log("charRead status=$status len=${raw?.size ?: -1}")
                // An X25519 public key is 32 bytes; any other length ends the attempt.
                if (raw == null || raw.size != 32) { finish(g, null); return }
                val shared = BleCrypto.x25519Shared(ourPriv, raw)
                // ownerSecret is whatever BleCrypto.derivePairSecret returns for the X25519 shared
                // value.
                val pairSec = BleCrypto.derivePairSecret(shared)
                val doneCh = g.getService(SVC_UUID)?.getCharacteristic(CHAR_PAIR_DONE_UUID)
                log("doneCh=${doneCh != null}")
                if (doneCh == null) { finish(g, null); return }
                // The payload is our 32-byte public key plus the device id in little-endian order,
                // 36 bytes in total. For example, 0x01020304 is sent as 04 03 02 01, and -1 as ff
                // ff ff ff, because ushr shifts in zeros.
                val payload = ourPub + byteArrayOf(
                    (ourDeviceId and 0xff).toByte(),
                    ((ourDeviceId ushr 8) and 0xff).toByte(),
                    ((ourDeviceId ushr 16) and 0xff).toByte(),
                    ((ourDeviceId ushr 24) and 0xff).toByte(),
                )
                // From API 33 the value is passed with the write call; older releases use the
                // deprecated setters.
                val writeRc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    g.writeCharacteristic(doneCh, payload, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                } else {
                    @Suppress("DEPRECATION") doneCh.value = payload
                    @Suppress("DEPRECATION") doneCh.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    @Suppress("DEPRECATION") g.writeCharacteristic(doneCh)
                }
                log("writeCharacteristic CHAR_PAIR_DONE len=${payload.size} rc=$writeRc")
                // The result is staged here but handed back only once the peripheral confirms the
                // write.
                ourCapturedSecret = Result(pairSec, ourDeviceId, device)
            }

            override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
                log("charWrite status=$status hasResult=${ourCapturedSecret != null}")
                // A write callback without a staged result, or with a non-success status, fails
                // the attempt.
                val r = ourCapturedSecret
                if (r != null && status == BluetoothGatt.GATT_SUCCESS) finish(g, r)
                else finish(g, null)
            }

            // Tears down the connection and completes done at most once; later callbacks such as
            // the disconnect that follows have no effect.
            private fun finish(g: BluetoothGatt, r: Result?) {
                try { g.disconnect() } catch (_: Exception) {}
                try { g.close() } catch (_: Exception) {}
                if (!done.isCompleted) done.complete(r)
            }
        }
        log("connectGatt addr=${device.address} attempt=$attempt")
        // Unlike simple mode, this connection requests the LE transport explicitly.
        val gatt = try { device.connectGatt(ctx, false, cb, BluetoothDevice.TRANSPORT_LE) } catch (e: SecurityException) { log("connectGatt threw SecurityException ${e.message}"); return null }
        // A timeout and an explicit null result both come back as null here.
        val r = withTimeoutOrNull(15_000) { done.await() }
        // In the null case finish may not have run, so the GATT is disconnected and closed here;
        // the null-safe calls also cover a null return from connectGatt.
        if (r == null) {
            log("handshake timeout (15s) or null result")
            try { gatt?.disconnect() } catch (_: Exception) {}
            try { gatt?.close() } catch (_: Exception) {}
        } else {
            log("handshake done addr=${device.address}")
        }
        return r
    }
}
