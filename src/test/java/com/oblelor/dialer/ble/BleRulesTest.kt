package com.oblelor.dialer.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import com.oblelor.dialer.ble.BleFire.Outcome
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.BleObject
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.stubs.StandInLock
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleRulesTest : BleHarness() {

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    private fun unhex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    private fun ByteArray.flip(i: Int) = copyOf().also { it[i] = (it[i] + 1).toByte() }

    /** Only the owner secret verifies an advert; every signed byte counts; the state byte has its own key. */
    @Test fun advertVerifyAndStateByte() {
        val s = secret()
        lock.ownerSecret = s
        lock.did = 0x9C0C4D01.toInt()
        lock.counter = 0x80000001L
        lock.sleepS = 3
        lock.battery = 64
        lock.open = true
        val adv = lock.advert()!!
        val d = BleCrypto.verifyAdvertise(s, adv)!!
        assertEquals(BleCrypto.AdvData(0x80000001L, lock.did, 3, 64, 1, 1, 2, 3), d)
        assertNull(BleCrypto.verifyAdvertise(secret(), adv))
        for (i in listOf(0, 5, 12, 16, 17, 20)) assertNull("byte $i", BleCrypto.verifyAdvertise(s, adv.flip(i)))
        assertEquals(lock.did, BleCrypto.parseAdvertiseDid(adv))
        assertArrayEquals(adv.copyOfRange(8, 16), BleCrypto.extractNonceFromAdvertise(adv))

        val ks = BleCrypto.deriveStateKey(s)
        assertEquals(1, BleCrypto.decodeStateByte(ks, adv)!! and 1)
        lock.open = false
        assertEquals(0, BleCrypto.decodeStateByte(ks, lock.advert()!!)!! and 1)
        assertNull(BleCrypto.decodeStateByte(ks, adv.flip(21)))
        assertNull(BleCrypto.decodeStateByte(BleCrypto.deriveStateKey(secret()), adv))
    }

    /** HKDF as RFC 5869 has it; a guest key rests on the low 16 bits of the guest id; time sync layout. */
    @Test fun keyDerivationAndTimeSync() {
        val okm = BleCrypto.hkdfSha256(unhex("000102030405060708090a0b0c"), ByteArray(22) { 0x0b }, unhex("f0f1f2f3f4f5f6f7f8f9"), 42)
        assertEquals("3cb25f25faacd57a90434f64d0362f2a2d2d0a90cf1a5a4c5db02d56ecc4c5bf34007208d5b887185865", hex(okm))
        val s = secret()
        assertArrayEquals(StandInLock.guestKey(s, 0x1234), BleCrypto.deriveGuestKey(s, 0x51234))
        assertFalse(BleCrypto.deriveGuestKey(s, 0x1234).contentEquals(BleCrypto.deriveGuestKey(s, 0x1235)))
        val ts = BleCrypto.buildTimeSync(s, 0x0A0B, 0x0102030405060708L)
        assertEquals("0b0a0807060504030201", hex(ts.copyOf(10)))
        assertArrayEquals(StandInLock.hmac(s, ts.copyOf(10)).copyOf(16), ts.copyOfRange(10, 26))
    }

    /** The outcomes the lock and the phone give when a fire can't go through. */
    @Test fun failedFiresReachTheirOutcomes() {
        val obj = ownLock(60)
        val g = guestLock(1, 5, 0x0101, now() + 3600)
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        adapter.setEnabled(false)
        assertEquals(Outcome.BT_OFF, onIo { BleFire.runGuest(app, g) })
        adapter.setEnabled(true)
        lock.inRange = false
        assertEquals(Outcome.ESP_NOT_FOUND, onIo { BleFire.run(app, obj) })
        lock.inRange = true

        assertEquals(Outcome.TOKEN_EXPIRED, onIo { BleFire.runGuest(app, g.copy(validUntilSec = now() - 1)) })
        // The phone takes the share for open-ended; the lock's clock says the token ran out.
        assertEquals(Outcome.TOKEN_EXPIRED, onIo { BleFire.runGuest(app, guestLock(1, 5, 0x0101, now() - 60, 0)) })
        assertEquals(Outcome.SIGNATURE_FAILED, onIo { BleFire.runGuest(app, g.copy(guestKey = secret())) })
        assertEquals(Outcome.ESP_REJECTED_SIG, onIo { BleFire.runGuest(app, g.copy(ownerSig = ByteArray(16))) })
        // A token of the wrong size can't be built into a command.
        assertEquals(Outcome.SIGNATURE_FAILED, onIo { BleFire.runGuest(app, g.copy(token = ByteArray(0))) })
        assertEquals(listOf(0xE3, 0xE3, 0xE3, 0xE2, 0xE2, 0xE2), lock.results)
        assertEquals(emptyList<Int?>(), lock.fires)
    }

    /** A link that drops before the exchange ends fails, and its client is closed. */
    @Test fun droppedLinksFailAndAreClosed() {
        val far = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("E0:0E:10:00:00:09")
        shadowOf(far).setGattConnectionInterceptor { shadowOf(it).gattCallback.onConnectionStateChange(it, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED) }
        val g = guestLock(1, 5, 0x0101, now() + 3600)
        assertFalse(onIo { syncTimeOnlyGuest(app, far.address, g) })
        assertEquals(Outcome.CONNECT_FAILED, onIo { BleFire.doGuestFire(app, BleFire.ScanHit(far, 0), g, null) })
        assertEquals(2, shadowOf(far).bluetoothGatts.size)
        assertTrue(shadowOf(far).bluetoothGatts.all { shadowOf(it).isClosed })
    }

    /** An advert signed with an object's secret under another device id says nothing of that object. */
    @Test fun advertOfAnotherDeviceLeavesTheObjectsState() {
        val obj = BleObject(61, "Gate", secret(), lock.did).also { Prefs.updateBleObject(it); AppState.reload() }
        val other = StandInLock("E0:0E:10:00:00:03", 0x0BAD0001).apply { ownerSecret = obj.ownerSecret; open = true }
        try {
            BleActiveScanner.ensure(app)
            waitFor { AppState.bleInfoByDid[other.did] != null }
            assertNull(AppState.objectStates[obj.id])
        } finally { other.close() }
    }
}
