package com.oblelor.dialer.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.BleObject
import com.oblelor.dialer.data.GuestBleObject
import com.oblelor.dialer.host.HostService
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Fires a lock over GATT, as its owner (BleFireRunBody) or with a guest's token
 * (bleFireRunGuest), and keeps the locks' clocks in step.
 *
 * The lock's service holds FIRE (write), NONCE (8-byte read), RESULT (notify, one code byte) and
 * TIME (write). RESULT codes: 0x00 done, 0x30 open, 0x31 closed, 0xE1 nonce stale, 0xE2 signature
 * rejected, 0xE3 token expired.
 */
@SuppressLint("MissingPermission")
object BleFire {
    val SVC_UUID: UUID = UUID.fromString("656e7472-7869-7900-0000-426c45000002")
    val CHAR_FIRE_UUID: UUID = UUID.fromString("656e7472-7869-7900-0001-426c45000002")
    val CHAR_NONCE_UUID: UUID = UUID.fromString("656e7472-7869-7900-0002-426c45000002")
    val CHAR_RESULT_UUID: UUID = UUID.fromString("656e7472-7869-7900-0003-426c45000002")
    val CHAR_TIME_UUID: UUID = UUID.fromString("656e7472-7869-7900-0004-426c45000002")
    val CCC_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    enum class Outcome { OK, BUSY, BT_OFF, NO_PERMISSION, ESP_NOT_FOUND, CONNECT_FAILED, SIGNATURE_FAILED, TOKEN_EXPIRED, ESP_NONCE_STALE, ESP_REJECTED_SIG }

    data class ScanHit(val device: BluetoothDevice, val rssi: Int)

    val inFlightOwner: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    val restartRequestedOwner: MutableMap<Int, Boolean> = ConcurrentHashMap()
    val inFlightGuest: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val restartRequested: MutableMap<String, Boolean> = ConcurrentHashMap()
    /** The last open/closed answer of a bistable lock: "o:<id>" or "g:<localKeyId>:<bleId>". */
    val lastBistableOpen: MutableMap<String, Boolean> = ConcurrentHashMap()
    val lastGuestTimeSyncAt: MutableMap<String, Long> = ConcurrentHashMap()
    val guestTimeSyncInFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** A lock's clock is set again at most this often. */
    private const val TIME_SYNC_INTERVAL_MS = 6 * 3600_000L
    private const val SCAN_TIMEOUT_MS = 8_000L
    private const val GATT_TIMEOUT_MS = 12_000L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Fires an own lock; a fire also sets its clock. */
    suspend fun run(ctx: Context, obj: BleObject): Outcome =
        BleFireRunBody(obj, ctx, System.currentTimeMillis()).execute()

    suspend fun runGuest(ctx: Context, obj: GuestBleObject): Outcome = coroutineScope { bleFireRunGuest(obj, ctx) }

    /** The outcome a RESULT code stands for; null for a code that decides nothing yet. */
    fun mapFireResult(code: Int): Outcome? = when (code) {
        0x00, 0x30, 0x31 -> Outcome.OK
        0xE1 -> Outcome.ESP_NONCE_STALE
        0xE2 -> Outcome.ESP_REJECTED_SIG
        0xE3 -> Outcome.TOKEN_EXPIRED
        else -> null
    }

    suspend fun doFire(ctx: Context, hit: ScanHit, obj: BleObject, timeSyncMs: Long?, cachedNonce: ByteArray?): Outcome {
        val deferred = CompletableDeferred<Outcome>()
        return connectAndAwait(ctx, hit, deferred, FireGattCallback(obj, deferred, cachedNonce, Handler(Looper.getMainLooper()), timeSyncMs))
    }

    /** A guest's fire carries its token and the owner's signature; its clock is not set here. */
    suspend fun doGuestFire(ctx: Context, hit: ScanHit, obj: GuestBleObject, cachedNonce: ByteArray?): Outcome {
        val deferred = CompletableDeferred<Outcome>()
        val asObject = BleObject(obj.bleId, obj.label, obj.guestKey, obj.ownerDeviceId)
        val cb = FireGattCallback(
            asObject, deferred, cachedNonce, Handler(Looper.getMainLooper()), null,
            buildFire = { nonce -> BleCrypto.buildGuestFire(obj.token, obj.ownerSig, obj.guestKey, nonce) },
            stateKey = "g:${obj.localKeyId}:${obj.bleId}",
        )
        return connectAndAwait(ctx, hit, deferred, cb)
    }

    private suspend fun connectAndAwait(ctx: Context, hit: ScanHit, deferred: CompletableDeferred<Outcome>, cb: FireGattCallback): Outcome {
        val gatt = try {
            hit.device.connectGatt(ctx, false, cb, BluetoothDevice.TRANSPORT_LE)
        } catch (_: SecurityException) {
            return Outcome.NO_PERMISSION
        } ?: return Outcome.CONNECT_FAILED
        val r = withTimeoutOrNull(GATT_TIMEOUT_MS) { deferred.await() }
        if (r == null) {
            try { gatt.disconnect() } catch (_: Exception) {}
            try { gatt.close() } catch (_: Exception) {}
        }
        return r ?: Outcome.CONNECT_FAILED
    }

    /** Scans for an own lock's verified advert; its nonce and address go to the advert cache. */
    suspend fun scanForObject(adapter: BluetoothAdapter, obj: BleObject): ScanHit? = scan(adapter) { sr, bytes ->
        val adv = BleCrypto.verifyAdvertise(obj.ownerSecret, bytes)
        if (adv == null || adv.did != obj.ownerDeviceId) false else {
            BleCrypto.extractNonceFromAdvertise(bytes)?.let {
                AppState.bleAdvCache[obj.id] = AppState.BleAdvCache(it, sr.device.address, System.currentTimeMillis())
            }
            true
        }
    }

    /** A guest knows the lock by its device id alone. */
    suspend fun scanForGuestObject(adapter: BluetoothAdapter, ownerDeviceId: Int): ScanHit? =
        scan(adapter) { _, bytes -> BleCrypto.parseAdvertiseDid(bytes) == ownerDeviceId }

    private suspend fun scan(adapter: BluetoothAdapter, match: (ScanResult, ByteArray) -> Boolean): ScanHit? {
        val scanner = adapter.bluetoothLeScanner ?: return null
        val found = CompletableDeferred<ScanHit?>()
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, sr: ScanResult) {
                val bytes = sr.scanRecord?.getManufacturerSpecificData(BleCrypto.COMPANY_ID) ?: return
                if (!found.isCompleted && match(sr, bytes)) found.complete(ScanHit(sr.device, sr.rssi))
            }
            override fun onBatchScanResults(results: MutableList<ScanResult>) = results.forEach { onScanResult(0, it) }
            override fun onScanFailed(errorCode: Int) { found.complete(null) }
        }
        val filter = ScanFilter.Builder().setManufacturerData(BleCrypto.COMPANY_ID, ByteArray(0)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        try { scanner.startScan(listOf(filter), settings, cb) } catch (_: Exception) { return null }
        val hit = withTimeoutOrNull(SCAN_TIMEOUT_MS) { found.await() }
        try { scanner.stopScan(cb) } catch (_: Exception) {}
        return hit
    }

    private val lastOwnerTimeSyncAt: MutableMap<Int, Long> = ConcurrentHashMap()
    private val ownerTimeSyncInFlight: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    /** Sets an own lock's clock when it is due; the write is signed with the owner secret, lock id 0. */
    fun maybeSyncTime(ctx: Context, obj: BleObject, address: String) {
        if (System.currentTimeMillis() - (lastOwnerTimeSyncAt[obj.id] ?: 0L) < TIME_SYNC_INTERVAL_MS) return
        if (!ownerTimeSyncInFlight.add(obj.id)) return
        val asGuest = GuestBleObject(0, 0, obj.ownerDeviceId, obj.label, obj.rssiThreshold, ByteArray(0), ByteArray(0), obj.ownerSecret, 0L)
        scope.launch {
            try {
                if (syncTimeOnlyGuest(ctx, address, asGuest)) lastOwnerTimeSyncAt[obj.id] = System.currentTimeMillis()
            } finally {
                ownerTimeSyncInFlight.remove(obj.id)
            }
        }
    }

    /** Sets a guest lock's clock when it is due, with the guest key. */
    fun maybeSyncTimeGuest(ctx: Context, obj: GuestBleObject, address: String) {
        val key = "${obj.localKeyId}:${obj.bleId}"
        if (System.currentTimeMillis() - (lastGuestTimeSyncAt[key] ?: 0L) < TIME_SYNC_INTERVAL_MS) return
        if (!guestTimeSyncInFlight.add(key)) return
        scope.launch { runGuestTimeSync(ctx, obj, address, key) }
    }
}

/** A guest fire went through: the refreshed object replaces its old copy on screen. */
internal fun notifyGuestFired(updated: GuestBleObject, obj: GuestBleObject) {
    val idx = AppState.guestBleObjects.indexOfFirst { it.localKeyId == obj.localKeyId && it.bleId == obj.bleId }
    if (idx >= 0) AppState.guestBleObjects[idx] = updated
    HostService.instance?.log("BLE guest-fire: OK kid=${obj.localKeyId} bid=${obj.bleId}")
}
