package com.oblelor.dialer.ble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.BleObject
import com.oblelor.dialer.data.GuestBleObject
import com.oblelor.dialer.host.HostService
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.stubs.StandInLock
import com.oblelor.dialer.stubs.StandInServer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The phone with Bluetooth on and allowed, the stand-in server, and one stand-in lock in range. */
abstract class BleHarness {
    lateinit var app: Application
    lateinit var server: StandInServer
    lateinit var lock: StandInLock
    private var service: ServiceController<HostService>? = null

    @Before fun up() {
        app = ApplicationProvider.getApplicationContext()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        server = StandInServer().start()
        System.setProperty("dialer.server", server.url)
        BleActiveScanner.stop()
        listOf(AppState.bleAdvCache, AppState.guestBleAdvCache, AppState.armedAuto, AppState.objectStates, AppState.inlineStatuses).forEach { it.clear() }
        AppState.reload()
        lock = StandInLock()
    }

    @After fun down() {
        service?.destroy()
        lock.close()
        server.stop()
    }

    /** HostService as Android would create it; its start also starts the BLE scan. */
    fun startService() { service = Robolectric.buildService(HostService::class.java).create() }

    fun secret() = ByteArray(32).also { SecureRandom().nextBytes(it) }

    /** An own lock paired with [lock], stored as pairing stores it. */
    fun ownLock(id: Int): BleObject {
        val s = secret()
        lock.ownerSecret = s
        return BleObject(id, "Gate $id", s, lock.did).also { Prefs.updateBleObject(it); AppState.reload() }
    }

    /** A guest's share of [lock] as its owner mints it: token, owner signature, guest key. */
    fun guestLock(localKeyId: Int, bleId: Int, guestId: Int, tokenUntilSec: Long, validUntilSec: Long = tokenUntilSec): GuestBleObject {
        val s = lock.ownerSecret ?: secret().also { lock.ownerSecret = it }
        val token = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).putShort(guestId.toShort()).putInt(tokenUntilSec.toInt()).put(0).array()
        return GuestBleObject(localKeyId, bleId, lock.did, "Door $bleId", -70, token,
            StandInLock.hmac(s, token).copyOf(16), BleCrypto.deriveGuestKey(s, guestId), validUntilSec,
            BleCrypto.deriveStateKey(s))
    }

    /** Runs [block] off the main thread while the main looper turns, as it would on a phone. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun <T> onIo(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return job.getCompleted()
    }

    fun waitFor(ms: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
        }
    }

    /** Lets [ms] pass with the main looper turning. */
    fun pump(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    }

    fun now() = System.currentTimeMillis() / 1000
}
