package com.oblelor.dialer.ble

import android.bluetooth.BluetoothAdapter
import android.util.Base64
import com.oblelor.dialer.data.Action
import com.oblelor.dialer.data.ActionSource
import com.oblelor.dialer.data.ActionState
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.BleObject
import com.oblelor.dialer.data.ObjectPosition
import com.oblelor.dialer.net.Api
import com.oblelor.dialer.store.Crypto
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.store.Vault
import com.oblelor.dialer.stubs.StandInLock
import com.oblelor.dialer.ui.fireBleObject
import com.oblelor.dialer.ui.fireGuestBleObject
import kotlin.math.abs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeScanner

@RunWith(RobolectricTestRunner::class)
class BleJobsTest : BleHarness() {

    /** A tap fires the own lock; the answer and a failure reach the status line and journal. */
    @Test fun firesOwnLock() {
        // The lock's clock is set an hour behind, so the fire has to correct it.
        lock.bistable = true
        lock.clockOffsetMs = -3_600_000
        val obj = ownLock(11)
        // The status line and the journal are keyed by the action key, "b11" here.
        val action = Action("b11", obj.label, null, ActionSource.HOST_OWN, "Мой", ActionState.READY, 11, "ble")
        onIo { fireBleObject(app, obj, action) }
        // An owner fire reaches the lock with no guest id, recorded as null.
        assertEquals(listOf<Int?>(null), lock.fires)
        assertEquals("Открыто", AppState.inlineStatuses["b11"]?.text)
        assertEquals(obj.label, AppState.journal.last().what)
        assertTrue("the fire sets the lock's clock", abs(lock.clockOffsetMs) < 60_000)
        assertTrue(Prefs.bleObjects.single().lastSeenAt > 0)

        // The second fire fails with Bluetooth off; the status and the journal entry both carry
        // the reason.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        onIo { fireBleObject(app, obj, action) }
        assertEquals("Bluetooth выключен", AppState.inlineStatuses["b11"]?.text)
        assertEquals("${obj.label} (Bluetooth выключен)", AppState.journal.last().what)
    }

    /** A guest fires with its token; the event waits in Prefs until HostService sends it. */
    @Test fun firesGuestLockAndReportsTheEvent() {
        // Registers an owner with the server and has it create a user key, which is then added on
        // the phone under local id kid.
        val owner = Api.registerHost("owner")
        val userKey = Api.keyCreate(owner.getString("device_id"), owner.getString("device_secret"), "guest", emptyList()).getString("user_key")
        val kid = Prefs.addGuestKey(userKey, null).localId
        // Guest id 0x0102, with a token valid for one hour.
        val g = guestLock(kid, 7, 0x0102, now() + 3600)
        Prefs.saveIncomingBleObjects(kid, listOf(g))
        AppState.reload()
        val action = Action("gb${kid}b7", g.label, null, ActionSource.GUEST, "", ActionState.READY, 7, "ble", kid)

        onIo { fireGuestBleObject(app, g, action) }
        assertEquals(listOf<Int?>(0x0102), lock.fires)
        assertEquals("Сработало", AppState.inlineStatuses[action.key]?.text)
        assertEquals(g.label, AppState.journal.last().what)
        // With no service running, the fire's event waits in Prefs.
        assertEquals("ok", Prefs.getPendingBleFireEvents().single().result)

        // Once the service starts, the queued event and the next fire's event both reach the
        // server.
        startService()
        onIo { fireGuestBleObject(app, g, action) }
        waitFor { server.bleEvents.size == 2 }
        assertEquals(2, lock.fires.size)
        assertEquals(7, server.bleEvents[0].getInt("ble_id"))
        assertEquals(userKey, server.bleEvents[1].getString("user_key"))
        // Delivered events leave the queue.
        waitFor { Prefs.getPendingBleFireEvents().isEmpty() }
    }

    /** The owner's bundle mints each guest's token, which the lock takes from that guest. */
    @Test fun bundleTokenFiresAsItsGuest() {
        val obj = ownLock(12)
        Prefs.setBleSharedToKey(5, obj.id, true)
        // Building the bundle for key 5 mints a token for every lock shared to that key, and
        // reading it back gives the share as a guest would receive it.
        val (kg, cipher) = Vault.buildGuestBundle(Vault.GuestBundlePayload(emptyList(), "", 5))
        val share = Vault.readGuestBundle(kg, cipher)!!.getJSONArray("").getJSONObject(0)
        val token = Base64.decode(share.getString("token"), Base64.NO_WRAP)
        val did = Prefs.getBleGuestDid(5)
        // Keeps the minted token, signs it with the owner secret (HMAC-SHA256 cut to 16 bytes) and
        // takes the bundle's expiry.
        val g = guestLock(1, obj.id, did, 0).copy(token = token, ownerSig = BleCrypto.hmacSha256(obj.ownerSecret, token).copyOf(16), validUntilSec = share.getLong("valid_until"))
        assertEquals(BleFire.Outcome.OK, onIo { BleFire.runGuest(app, g) })
        // The lock records the fire under the guest id tied to key 5.
        assertEquals(listOf<Int?>(did), lock.fires)
    }

    /** Adverts bring sighting, signal and position; coming into range with auto on fires once. */
    @Test fun advertsUpdatePresenceAndAutoFireOnce() {
        lock.bistable = true
        // A weak signal is seen but too far off for the 5 m auto radius set below.
        lock.rssi = -90
        ownLock(33)
        Prefs.saveBleTemplate(33, Prefs.GuestTemplate(bleEnabled = true, bleRadiusM = 5))
        startService()
        waitFor { AppState.bleObjects.single().lastSeenRssi == -90 }
        assertEquals(ObjectPosition.CLOSED, AppState.objectStates[33]?.position)
        assertTrue(Prefs.bleObjects.single().lastSeenAt > 0)

        // A stronger signal counts as coming into range, which fires once.
        lock.rssi = -50
        waitFor { lock.fires.size == 1 }
        waitFor { AppState.objectStates[33]?.position == ObjectPosition.OPEN }
        // Waits 1.5 s to show that staying in range does not fire again.
        pump(1_500)
        assertEquals("not again while it stays in range", 1, lock.fires.size)

        lock.inRange = false
        // Staying out for longer than the rearm gap arms auto-fire again for the next arrival.
        pump(BleScanReceiver.rearmGapMs(lock.sleepS) + 500)
        lock.inRange = true
        waitFor { lock.fires.size == 2 }
        waitFor { AppState.objectStates[33]?.position == ObjectPosition.CLOSED }
    }

    /** A lock seen with its clock an hour off is set; a guest's sync is signed with its key. */
    @Test fun syncsTheLockClock() {
        // An hour off is corrected after the service starts seeing the lock's adverts.
        lock.clockOffsetMs = -3_600_000
        ownLock(34)
        startService()
        waitFor { lock.timeSyncs.size == 1 }
        assertTrue(abs(lock.clockOffsetMs) < 5_000)

        val g = guestLock(1, 8, 0x0203, now() + 3600)
        assertEquals(false, onIo { syncTimeOnlyGuest(app, lock.address, g) })
        assertEquals(BleFire.Outcome.OK, onIo { BleFire.runGuest(app, g) })
        // Runs without onIo; its completion shows in lastGuestTimeSyncAt under "localKeyId:bleId".
        BleFire.maybeSyncTimeGuest(app, g, lock.address)
        waitFor { BleFire.lastGuestTimeSyncAt["1:8"] != null }
        assertEquals(2, lock.timeSyncs.size)
    }

    /** Pairing: the lock and the phone agree a secret; the phone and the server keep the lock. */
    @Test fun pairsALock() {
        // An existing object, so the paired lock must be stored next to it.
        Prefs.updateBleObject(BleObject(1, "Old", secret(), 0x1))
        BleScanRegistrar.ensure(app)
        lock.pairing = true
        // Without device credentials pairing returns null, and the scan is started again.
        assertNull("not registered yet", onIo { BlePair.run(app, "Gate", -70) })
        assertTrue("the scan runs again", Shadow.extract<ShadowBluetoothLeScanner>(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).activeScans.isNotEmpty())

        val h = Api.registerHost("me")
        Prefs.deviceId = h.getString("device_id")
        Prefs.deviceSecret = h.getString("device_secret")
        lock.pairing = true
        val (id, r) = onIo { BlePair.run(app, "Gate", -70) }!!
        assertArrayEquals(lock.ownerSecret, r.ownerSecret)
        assertEquals(lock.did, r.ownerDeviceId)
        assertArrayEquals(lock.ownerSecret, Prefs.bleObjects.single { it.id == id }.ownerSecret)
        assertEquals("Gate", AppState.bleObjects.single { it.id == id }.label)
        // The server keeps the lock as a "ble" number whose data cipher decrypts to the owner
        // secret in base64url.
        val n = server.hosts.values.single().numbers.getValue(id)
        assertEquals("ble", n.getString("type"))
        assertEquals(Crypto.base64UrlEncode(r.ownerSecret), Vault.readDataCipher(id, n.getString("data_cipher"))!!.getString("ble_secret"))

        // A second lock with its own address and device id, paired through the simplePair path.
        val lock2 = StandInLock("E0:0E:10:00:00:02", 0x00BEEF00).apply { pairing = true }
        try {
            val (id2, r2) = onIo { BlePair.run(app, "Garage", -70, simplePair = true) }!!
            assertArrayEquals(lock2.ownerSecret, r2.ownerSecret)
            assertEquals(0x00BEEF00, Prefs.bleObjects.single { it.id == id2 }.ownerDeviceId)
        } finally { lock2.close() }
    }
}
