// Stand-in for a Bluetooth lock (these machines have none): the lock's side of the app's BLE protocol, under Robolectric's Bluetooth shadows.
package com.oblelor.dialer.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.oblelor.dialer.ble.BleFire
import com.oblelor.dialer.ble.BlePair
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.math.ec.rfc7748.X25519
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeScanner

/**
 * A lock at [address] with device id [did]. While [inRange] it advertises every [advertEveryMs]
 * to the running scans whose filters match (on the main looper, as Android hands scan results),
 * and takes GATT connections: the app's callbacks then run in order on the lock's own "radio"
 * thread, as the Bluetooth stack's thread would run them.
 *
 * Advert (manufacturer 0x00E0): DID:4 CNT:4 MAC:8 SLEEP:1 then BATT STATE FW HW masked with
 * HMAC(secret, "ks" DID CNT), then the state byte and its 2-byte MAC under the state key. The
 * advert's MAC is the nonce of the next command; an accepted command moves the counter on.
 * A guest token (the owner mints it) is guest id:2 LE, valid until (epoch s):4 LE, flags:1, signed
 * HMAC(ownerSecret, token)[0:16]. RESULT codes as BleFire names them; a command whose MAC fails
 * is refused at the write (ATT "insufficient authentication").
 */
class StandInLock(val address: String = "E0:0E:10:00:00:01", var did: Int = 0x4C0C4D01) {
    var ownerSecret: ByteArray? = null
    var inRange = true
    var rssi = -55
    var open = false
    /** A bistable lock answers open/closed and flips; a plain one answers 0x00. */
    var bistable = false
    var sleepS = 0
    var battery = 87
    var counter = 1L
    /** The lock's clock runs this far from the phone's. */
    var clockOffsetMs = 0L
    var advertEveryMs = 150L
    /** Accepted fires: null for the owner, else the guest id. */
    val fires = CopyOnWriteArrayList<Int?>()
    val results = CopyOnWriteArrayList<Int>()
    /** Accepted clock settings (epoch ms). */
    val timeSyncs = CopyOnWriteArrayList<Long>()
    private val knownGuests = HashSet<Int>()
    private val priv = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    private val radio = Executors.newSingleThreadExecutor { Thread(it, "lock-radio").apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var running = true

    /** In pairing mode the lock calls itself "entrixy-pair" and serves the pairing service. */
    var pairing = false
        set(v) { field = v; shadowOf(device).setName(if (v) "entrixy-pair" else "entrixy") }

    init {
        shadowOf(device).setGattConnectionInterceptor { connect(it) }
        Thread({ while (running) { if (inRange) advertise(); Thread.sleep(advertEveryMs) } }, "lock-adv")
            .apply { isDaemon = true }.start()
    }

    fun close() { running = false; radio.shutdownNow() }

    // ── Advertising ──────────────────────────────────────────────────

    /** The manufacturer payload now (24 bytes), or null before pairing. */
    @Synchronized
    fun advert(): ByteArray? {
        val s = ownerSecret ?: return null
        val p = ByteArray(24)
        le(p, 0, did.toLong(), 4); le(p, 4, counter, 4)
        p[16] = sleepS.toByte()
        val st = if (open) 1 else 0
        val mask = hmac(s, "ks".toByteArray() + p.copyOfRange(0, 8))
        byteArrayOf(battery.toByte(), st.toByte(), 0x12, 3).forEachIndexed { i, b -> p[17 + i] = (b.toInt() xor mask[i].toInt()).toByte() }
        hmac(s, p.copyOfRange(0, 8) + p.copyOfRange(16, 21)).copyInto(p, 8, 0, 8)
        val ks = hkdf(null, s, "ble-state-v1".toByteArray(), 16)
        p[21] = (ks[p[4].toInt() and 0x0F].toInt() xor st).toByte()
        hmac(ks, p.copyOfRange(4, 8) + p[21]).copyInto(p, 22, 0, 2)
        return p
    }

    private fun advertise() {
        val out = ByteArrayOutputStream()
        fun ad(type: Int, data: ByteArray) { out.write(data.size + 1); out.write(type); out.write(data) }
        ad(0x01, byteArrayOf(0x06))
        ad(0x07, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(BlePair.SVC_UUID.leastSignificantBits).putLong(BlePair.SVC_UUID.mostSignificantBits).array())
        advert()?.let { ad(0xFF, byteArrayOf(0xE0.toByte(), 0) + it) }
        @Suppress("DEPRECATION")
        val sr = ScanResult(device, ScanRecord.parseFromBytes(out.toByteArray()), rssi, SystemClock.elapsedRealtimeNanos())
        main.post {
            val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner ?: return@post
            for (scan in Shadow.extract<ShadowBluetoothLeScanner>(scanner).activeScans.toList()) {
                val cb = scan.scanCallback() ?: continue
                if (scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(sr) })
                    cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sr)
            }
        }
    }

    // ── GATT ─────────────────────────────────────────────────────────

    private fun connect(gatt: BluetoothGatt) {
        if (!inRange) return
        val sh = shadowOf(gatt)
        val link = Link(gatt, sh.gattCallback)
        sh.setGattCallback(link)
        if (pairing) sh.addDiscoverableService(service(BlePair.SVC_UUID,
            BlePair.CHAR_PAIR_PUB_UUID to PROPERTY_READ, BlePair.CHAR_PAIR_DONE_UUID to PROPERTY_WRITE))
        if (ownerSecret != null) sh.addDiscoverableService(service(BleFire.SVC_UUID,
            BleFire.CHAR_FIRE_UUID to PROPERTY_WRITE, BleFire.CHAR_NONCE_UUID to PROPERTY_READ,
            BleFire.CHAR_RESULT_UUID to PROPERTY_NOTIFY, BleFire.CHAR_TIME_UUID to PROPERTY_WRITE))
        sh.notifyConnection(address)
    }

    private fun service(uuid: UUID, vararg chars: Pair<UUID, Int>) =
        BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            for ((u, prop) in chars) addCharacteristic(BluetoothGattCharacteristic(u, prop, 0).apply {
                value = ByteArray(0) // the shadow answers a read only where a value stands
                if (prop == PROPERTY_NOTIFY) addDescriptor(BluetoothGattDescriptor(BleFire.CCC_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
            })
        }

    /** Stands between the shadow GATT and the app's callback: answers as the lock, then hands on. */
    @Suppress("DEPRECATION")
    private inner class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback) : BluetoothGattCallback() {
        var notifying = false

        private fun post(r: () -> Unit) = radio.execute {
            if (!shadowOf(gatt).isClosed) try { r() } catch (e: Throwable) { println("lock: callback threw $e") }
        }

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = post { app.onConnectionStateChange(g, status, newState) }
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = post { app.onMtuChanged(g, mtu, status) }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = post { app.onServicesDiscovered(g, status) }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            notifying = d.value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true
            post { app.onDescriptorWrite(g, d, status) }
        }

        override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray, status: Int) = post {
            val v = when (ch.uuid) {
                BleFire.CHAR_NONCE_UUID -> advert()?.copyOfRange(8, 16) ?: ByteArray(0)
                else -> ByteArray(32).also { X25519.scalarMultBase(priv, 0, it, 0) }
            }
            ch.value = v
            app.onCharacteristicRead(g, ch, v, status)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            val data = ch.value.copyOf()
            post {
                val (st, code) = when (ch.uuid) {
                    BleFire.CHAR_FIRE_UUID -> fire(data)
                    BleFire.CHAR_TIME_UUID -> setTime(data) to null
                    else -> pair(data) to null
                }
                if (code != null) results.add(code)
                app.onCharacteristicWrite(g, ch, st)
                // The result goes out after the write's response, as a notification of its own.
                if (code != null && notifying) post {
                    val rc = g.getService(BleFire.SVC_UUID).getCharacteristic(BleFire.CHAR_RESULT_UUID)
                    byteArrayOf(code.toByte()).let { rc.value = it; app.onCharacteristicChanged(g, rc, it) }
                }
            }
        }
    }

    // ── Commands ─────────────────────────────────────────────────────

    /** FIRE: owner nonce:8 tag:16, or guest token:7 sig:16 nonce:8 tag:16. */
    @Synchronized
    private fun fire(d: ByteArray): Pair<Int, Int?> {
        val s = ownerSecret ?: return REFUSED to null
        val guest = if (d.size == 47) (d[0].toInt() and 0xFF) or ((d[1].toInt() and 0xFF) shl 8) else null
        val nonceAt = if (guest == null) 0 else 23
        if (d.size != 24 && guest == null) return REFUSED to null
        val nonce = d.copyOfRange(nonceAt, nonceAt + 8)
        val key = if (guest == null) s else guestKey(s, guest)
        if (!hmac(key, nonce).copyOf(16).contentEquals(d.copyOfRange(nonceAt + 8, nonceAt + 24))) return REFUSED to null
        if (!nonce.contentEquals(advert()!!.copyOfRange(8, 16))) return OK to 0xE1
        if (guest != null) {
            val token = d.copyOf(7)
            if (!hmac(s, token).copyOf(16).contentEquals(d.copyOfRange(7, 23))) return OK to 0xE2
            val until = ByteBuffer.wrap(token, 2, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
            if ((System.currentTimeMillis() + clockOffsetMs) / 1000 > until) return OK to 0xE3
            knownGuests.add(guest)
        }
        fires.add(guest)
        counter++
        if (!bistable) return OK to 0x00
        open = !open
        return OK to if (open) 0x30 else 0x31
    }

    /** TIME: id:2 epochMs:8 tag:16, signed with the owner secret or a known guest's key. */
    @Synchronized
    private fun setTime(d: ByteArray): Int {
        val s = ownerSecret ?: return REFUSED
        val keys = listOf(s) + knownGuests.map { guestKey(s, it) }
        if (d.size != 26 || keys.none { hmac(it, d.copyOf(10)).copyOf(16).contentEquals(d.copyOfRange(10, 26)) }) return REFUSED
        val ms = ByteBuffer.wrap(d, 2, 8).order(ByteOrder.LITTLE_ENDIAN).long
        clockOffsetMs = ms - System.currentTimeMillis()
        timeSyncs.add(ms)
        return OK
    }

    /** PAIR_DONE: the phone's X25519 key and its device id (36 bytes), or a plain secret (32). */
    @Synchronized
    private fun pair(d: ByteArray): Int {
        if (!pairing || (d.size != 36 && d.size != 32)) return REFUSED
        ownerSecret = if (d.size == 32) d else {
            val shared = ByteArray(32).also { X25519.scalarMult(priv, 0, d, 0, it, 0) }
            did = ByteBuffer.wrap(d, 32, 4).order(ByteOrder.LITTLE_ENDIAN).int
            hkdf("entrixy-pair-v1".toByteArray(), shared, "owner-secret".toByteArray(), 32)
        }
        pairing = false
        return OK
    }

    companion object {
        private const val OK = BluetoothGatt.GATT_SUCCESS
        private const val REFUSED = BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION

        fun hmac(key: ByteArray, msg: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(msg) }

        /** RFC 5869, up to 32 bytes. */
        fun hkdf(salt: ByteArray?, ikm: ByteArray, info: ByteArray, n: Int): ByteArray =
            hmac(hmac(salt ?: ByteArray(32), ikm), info + 1.toByte()).copyOf(n)

        fun guestKey(secret: ByteArray, guestId: Int) =
            hkdf(null, secret, "guest".toByteArray() + byteArrayOf(guestId.toByte(), (guestId shr 8).toByte()), 32)

        private fun le(p: ByteArray, at: Int, v: Long, n: Int) { for (i in 0 until n) p[at + i] = (v ushr (8 * i)).toByte() }
    }
}
