/*
 * Runs one BLE GATT session that sends a signed fire command to a lock and reports a single
 * outcome through the CompletableDeferred. Control moves from connect to an MTU request, then
 * service discovery, then either the supplied nonce or an 8-byte nonce read, then arming RESULT
 * notifications through the CCC descriptor, then the fire write, an optional time-sync write, and
 * finally a wait for RESULT, a timeout or a disconnect. The phase counter tells the read and write
 * callbacks which request they answer. The fireDelivered, notifyEnabled and resultReceived flags
 * decide the outcome at a timeout or disconnect. Along the way it updates the shared AppState
 * advertisement caches and BleFire.lastBistableOpen.
 */
package com.oblelor.dialer.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.Build
import android.os.Handler

import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.BleObject
import com.oblelor.dialer.host.HostService

import kotlinx.coroutines.CompletableDeferred

/**
 * GATT callback for an owner fire: reads (or reuses) the nonce, arms the
 * RESULT notification, writes the signed fire and an optional time sync,
 * and completes [deferred] with the resulting [BleFire.Outcome].
 */
class FireGattCallback(
    private val obj: BleObject,
    private val deferred: CompletableDeferred<BleFire.Outcome>,
    private val cachedNonce: ByteArray?,
    private val handler: Handler,
    private val timeSyncMs: Long?,
    /** The FIRE payload for a nonce; a guest's carries its token and the owner's signature. */
    private val buildFire: (ByteArray) -> ByteArray = { BleCrypto.buildOwnerFire(obj.ownerSecret, it) },
    /** "o:<id>" for an own lock, "g:<localKeyId>:<bleId>" for a guest's. */
    private val stateKey: String = "o:${obj.id}",
) : BluetoothGattCallback() {
    /**
     * Step marker: 0 before any GATT work, 1 while the nonce read is outstanding, 2 after the fire
     * write is issued, 3 after the time-sync write is issued, 4 once the writes are done and the
     * armed RESULT notify is awaited. Read and write callbacks branch on it, so set it before each
     * matching request.
     */
    private var phase = 0
    private var noncePayload: ByteArray? = null
    // Set once the fire write reports GATT_SUCCESS; after that, a failed later write or an unarmed
    // disconnect still counts as OK.
    private var fireDelivered = false
    // True only when the CCC descriptor write succeeded; while true, success needs a mapped RESULT
    // code rather than mere delivery.
    private var notifyEnabled = false
    // Set when a RESULT code maps to an outcome; at disconnect it selects OK, though the mapped
    // outcome has usually completed the deferred already, so that OK does not replace it.
    private var resultReceived = false
    // Holds the nonce across the asynchronous descriptor write, because onDescriptorWrite has no
    // other way to reach it.
    private var pendingFireNonce: ByteArray? = null

    // Arms RESULT notifications and leaves the fire write to onDescriptorWrite. If the RESULT
    // characteristic or its CCC descriptor is missing, or arming throws, it writes the fire at
    // once with notifyEnabled still false, so delivery alone will count as OK.
    fun enableResultNotifyThen(
        g: BluetoothGatt,
        svc: BluetoothGattService,
        nonce: ByteArray,
    ) {
        pendingFireNonce = nonce
        val result = svc.getCharacteristic(BleFire.CHAR_RESULT_UUID)
        if (result == null) {
            writeFireWithCachedNonce(g, svc, nonce)
            return
        }
        try {
            g.setCharacteristicNotification(result, true)
            val ccc = result.getDescriptor(BleFire.CCC_DESCRIPTOR_UUID)
            if (ccc == null) {
                writeFireWithCachedNonce(g, svc, nonce)
                return
            }
            val notifyValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            // API 33 and later take the value in the call; older versions set it on the descriptor
            // first and then write.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(ccc, notifyValue)
            } else {
                @Suppress("DEPRECATION")
                ccc.value = notifyValue
                @Suppress("DEPRECATION")
                g.writeDescriptor(ccc)
            }
        } catch (e: Exception) {
            writeFireWithCachedNonce(g, svc, nonce)
        }
    }

    // Shared by the cached-nonce path, the read-nonce path and the descriptor callback; a missing
    // FIRE characteristic ends the session with CONNECT_FAILED.
    fun writeFireWithCachedNonce(
        g: BluetoothGatt,
        svc: BluetoothGattService,
        nonce: ByteArray,
    ) {
        val fireChar = svc.getCharacteristic(BleFire.CHAR_FIRE_UUID)
        if (fireChar == null) {
            finish(g, BleFire.Outcome.CONNECT_FAILED)
            return
        }
        // A command that can't be built (a guest token or signature of the wrong size) is one the
        // lock would refuse.
        val payload = runCatching { buildFire(nonce) }.getOrElse {
            finish(g, BleFire.Outcome.SIGNATURE_FAILED)
            return
        }
        // Set before writing so onCharacteristicWrite treats the completion as fire delivery.
        phase = 2
        writeChar(g, fireChar, payload)
    }

    override fun onDescriptorWrite(
        g: BluetoothGatt,
        d: BluetoothGattDescriptor,
        status: Int,
    ) {
        // Only the CCC write matters here; a failed status still leads on to the fire write, just
        // with notifications treated as unarmed.
        if (d.uuid != BleFire.CCC_DESCRIPTOR_UUID) return
        notifyEnabled = (status == BluetoothGatt.GATT_SUCCESS)
        HostService.instance?.log("BLE gatt(owner): RESULT notify enabled=$notifyEnabled status=$status")
        // Several services can share SVC_UUID, so this prefers the one holding the FIRE
        // characteristic and falls back to getService.
        val svcs = g.services.filter { it.uuid == BleFire.SVC_UUID }
        val svc = svcs.firstOrNull { it.getCharacteristic(BleFire.CHAR_FIRE_UUID) != null }
            ?: g.getService(BleFire.SVC_UUID)
            ?: run {
                finish(g, BleFire.Outcome.CONNECT_FAILED)
                return
        }
        val nonce = pendingFireNonce
        if (nonce == null) {
            finish(g, BleFire.Outcome.CONNECT_FAILED)
            return
        }
        writeFireWithCachedNonce(g, svc, nonce)
    }

    // Callback used before API 33, which reads the characteristic's value. It passes the first
    // byte as unsigned, for example byte -1 becomes 255, or -1 when the value is empty.
    override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
        if (ch.uuid != BleFire.CHAR_RESULT_UUID) return
        @Suppress("DEPRECATION")
        val v = ch.value ?: return
        onResultCode(g, if (v.isNotEmpty()) (v[0].toInt() and 0xFF) else -1)
    }

    // API 33 and later deliver the value directly; it is converted the same way as in the older
    // callback.
    override fun onCharacteristicChanged(
        g: BluetoothGatt,
        ch: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        if (ch.uuid != BleFire.CHAR_RESULT_UUID) return
        onResultCode(g, if (value.isNotEmpty()) (value[0].toInt() and 0xFF) else -1)
    }

    // Codes that mapFireResult does not map (null) are only logged, so the wait for a real result
    // continues.
    fun onResultCode(g: BluetoothGatt, code: Int) {
        HostService.instance?.log("BLE gatt(owner): RESULT notify code=0x${"%02x".format(code)} phase=$phase")
        // Remember the tag's bistable state (0x30 = open, 0x31 = closed).
        if (code == 0x30 || code == 0x31) {
            // Keyed by stateKey, so an own lock and a guest entry for the same device keep
            // separate states.
            BleFire.lastBistableOpen[stateKey] = (code == 0x30)
        }
        val outcome = BleFire.mapFireResult(code)
        if (outcome != null) {
            // Completing early, before phase 4, means a later finish(OK) from writesDone or the
            // disconnect cannot replace the lock's reported code.
            resultReceived = true
            // Once the writes are done the result ends the link; before that it only sets the outcome.
            if (phase == 4) finish(g, outcome) else if (!deferred.isCompleted) deferred.complete(outcome)
        }
    }

    override fun onConnectionStateChange(
        g: BluetoothGatt,
        status: Int,
        newState: Int,
    ) {
        HostService.instance?.log("BLE gatt(owner): stateChange status=$status newState=$newState fireDelivered=$fireDelivered")
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                // Calls the non-public refresh method by reflection so discovery does not rely on
                // a cached service table; any failure is ignored.
                runCatching {
                    g.javaClass.getMethod("refresh").invoke(g)
                }
                try {
                    // onMtuChanged starts discovery next, whatever MTU is granted.
                    g.requestMtu(64)
                } catch (e: Exception) {
                    finish(g, BleFire.Outcome.CONNECT_FAILED)
                }
            }
            // Worked cases: armed, delivered and no result gives CONNECT_FAILED; unarmed and
            // delivered gives OK; nothing delivered gives CONNECT_FAILED.
            BluetoothProfile.STATE_DISCONNECTED -> {
                // CCC never armed => OK once the fire was delivered;
                // armed but no result heard => NOT confirmed. The client is closed either way.
                finish(
                    g,
                    if (resultReceived) BleFire.Outcome.OK
                    else if (notifyEnabled) BleFire.Outcome.CONNECT_FAILED
                    else if (fireDelivered) BleFire.Outcome.OK
                    else BleFire.Outcome.CONNECT_FAILED,
                )
            }
        }
    }

    override fun onMtuChanged(
        g: BluetoothGatt,
        mtu: Int,
        status: Int,
    ) {
        HostService.instance?.log("BLE gatt(owner): mtuChanged mtu=$mtu status=$status")
        try {
            // Runs regardless of the MTU status, so a refused MTU change still proceeds.
            g.discoverServices()
        } catch (e: Exception) {
            finish(g, BleFire.Outcome.CONNECT_FAILED)
        }
    }

    override fun onServicesDiscovered(
        g: BluetoothGatt,
        status: Int,
    ) {
        val svcs = g.services.filter { it.uuid == BleFire.SVC_UUID }
        val svc = svcs.firstOrNull { it.getCharacteristic(BleFire.CHAR_FIRE_UUID) != null }
            ?: g.getService(BleFire.SVC_UUID)
        val liveUuids = g.services.map { it.uuid.toString().take(8) }
        HostService.instance?.log("BLE gatt(owner): servicesDiscovered status=$status svcFound=${svc != null} totalSvc=${g.services.size} matchingSvcs=${svcs.size} list=$liveUuids cached=${cachedNonce != null}")
        if (svc == null) {
            finish(g, BleFire.Outcome.CONNECT_FAILED)
            return
        }
        // Diagnostic: log every characteristic under this service.
        val charUuids = svc.characteristics.map { it.uuid.toString().take(8) }
        HostService.instance?.log("BLE gatt(owner): svc has ${svc.characteristics.size} characteristics: $charUuids")

        // A supplied nonce skips the read entirely and goes straight to arming notifications.
        cachedNonce?.let { enableResultNotifyThen(g, svc, it); return }

        val nonceChar =
            svc.getCharacteristic(BleFire.CHAR_NONCE_UUID) ?: run {
                finish(g, BleFire.Outcome.CONNECT_FAILED)
                return
            }
        // Set before the read so onCharacteristicRead accepts only this nonce read.
        phase = 1
        try {
            g.readCharacteristic(nonceChar)
        } catch (e: Exception) {
            finish(g, BleFire.Outcome.CONNECT_FAILED)
        }
    }

    override fun onCharacteristicRead(
        g: BluetoothGatt,
        ch: BluetoothGattCharacteristic,
        status: Int,
    ) {
        HostService.instance?.log("BLE gatt(owner): charRead status=$status phase=$phase uuid=${ch.uuid}")
        // Ignores reads of other characteristics and reads outside phase 1.
        if (ch.uuid != BleFire.CHAR_NONCE_UUID || phase != 1) return

        @Suppress("DEPRECATION")
        val nonce = ch.value
        // The read status is not checked here; only a value of exactly 8 bytes lets the session
        // continue.
        if (nonce == null || nonce.size != 8) {
            finish(g, BleFire.Outcome.CONNECT_FAILED)
            return
        }
        noncePayload = nonce
        // Arm the RESULT notification before writing the fire, as on the
        // cached-nonce path.
        val svcs = g.services.filter { it.uuid == BleFire.SVC_UUID }
        val svc = svcs.firstOrNull { it.getCharacteristic(BleFire.CHAR_FIRE_UUID) != null }
            ?: g.getService(BleFire.SVC_UUID)
        if (svc == null) {
            finish(g, BleFire.Outcome.CONNECT_FAILED)
            return
        }
        enableResultNotifyThen(g, svc, nonce)
    }

    override fun onCharacteristicWrite(
        g: BluetoothGatt,
        ch: BluetoothGattCharacteristic,
        status: Int,
    ) {
        HostService.instance?.log("BLE gatt(owner): charWrite status=$status phase=$phase uuid=${ch.uuid}")
        // Any failed write ends the session. A failure after delivery, such as on the time-sync
        // write, still reports OK; before delivery it reports SIGNATURE_FAILED.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            finish(g, if (fireDelivered) BleFire.Outcome.OK else BleFire.Outcome.SIGNATURE_FAILED)
            return
        }
        when (phase) {
            2 -> {
                // The stateKey prefix picks the cache. "o:" updates bleAdvCache under obj.id;
                // otherwise guestBleAdvCache is keyed by the text after "g:", so "g:5:ab" becomes
                // "5:ab".
                fireDelivered = true
                // Clear the cached first field, keeping address and seen time.
                if (stateKey.startsWith("o:")) AppState.bleAdvCache[obj.id]?.let { cur ->
                    AppState.bleAdvCache[obj.id] =
                        AppState.BleAdvCache(null, cur.address, cur.seenAt)
                } else stateKey.removePrefix("g:").let { k ->
                    AppState.guestBleAdvCache[k]?.let { cur -> AppState.guestBleAdvCache[k] = AppState.BleAdvCache(null, cur.address, cur.seenAt) }
                }
                // If the RESULT notify is armed, wait up to 2.5 s for it
                // (no reply => NOT confirmed); otherwise report OK now.
                if (notifyEnabled) {
                    // Runs on the given handler after 2500 ms and acts only if nothing has
                    // completed the deferred by then.
                    handler.postDelayed({
                        if (!deferred.isCompleted) {
                            HostService.instance?.log("BLE gatt(owner): RESULT notify timeout — NOT confirmed")
                            finish(g, BleFire.Outcome.CONNECT_FAILED)
                        }
                    }, 2500L)
                } else if (!deferred.isCompleted) {
                    // Without notifications the outcome is fixed as OK right away, before any time
                    // sync.
                    deferred.complete(BleFire.Outcome.OK)
                }
                // Time-sync next if requested; otherwise the writes are done.
                if (timeSyncMs == null) {
                    writesDone(g)
                    return
                }
                // A missing service or TIME characteristic skips the time sync quietly; this
                // lookup uses getService, not the FIRE-holding service instance.
                val svc = g.getService(BleFire.SVC_UUID) ?: run {
                    writesDone(g)
                    return
                }
                val timeChar = svc.getCharacteristic(BleFire.CHAR_TIME_UUID) ?: run {
                    writesDone(g)
                    return
                }
                val payload = BleCrypto.buildTimeSync(obj.ownerSecret, 0, timeSyncMs)
                // Set before the write so its completion reaches the phase-3 branch.
                phase = 3
                writeChar(g, timeChar, payload)
            }
            3 -> {
                writesDone(g)
            }
        }
    }

    /** The writes are done: the link ends now, or once the armed RESULT notify or its timeout decides. */
    private fun writesDone(g: BluetoothGatt) {
        // With notifications armed and no result yet, phase 4 lets the next mapped RESULT end the
        // link, or else the 2.5 s timeout does. Otherwise the link ends now, and OK has no effect
        // if the deferred is already complete.
        if (notifyEnabled && !resultReceived) phase = 4 else finish(g, BleFire.Outcome.OK)
    }

    private fun writeChar(
        g: BluetoothGatt,
        ch: BluetoothGattCharacteristic,
        payload: ByteArray,
    ) {
        // Only an exception ends the session here (SIGNATURE_FAILED); the stack's return code is
        // logged without being acted on.
        HostService.instance?.log("BLE gatt(owner): writeChar phase=$phase uuid=${ch.uuid.toString().take(8)} len=${payload.size}")
        try {
            val rc: Int =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    g.writeCharacteristic(ch, payload, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                } else {
                    @Suppress("DEPRECATION")
                    ch.value = payload
                    ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    @Suppress("DEPRECATION")
                    if (g.writeCharacteristic(ch)) 0 else -1
                }
            HostService.instance?.log("BLE gatt(owner): writeCharacteristic rc=$rc")
        } catch (e: Exception) {
            HostService.instance?.log("BLE gatt(owner): writeChar exception ${e.javaClass.simpleName} ${e.message}")
            finish(g, BleFire.Outcome.SIGNATURE_FAILED)
        }
    }

    private fun finish(
        g: BluetoothGatt,
        r: BleFire.Outcome,
    ) {
        HostService.instance?.log("BLE gatt(owner): finish outcome=$r")
        // Tears down in order: refresh, disconnect, close, each guarded. Because completion is
        // skipped once the deferred is done, the first outcome stays even if finish runs again.
        runCatching {
            g.javaClass.getMethod("refresh").invoke(g)
        }
        try {
            g.disconnect()
        } catch (_: Exception) {
        }
        try {
            g.close()
        } catch (_: Exception) {
        }
        if (!deferred.isCompleted) deferred.complete(r)
    }
}
