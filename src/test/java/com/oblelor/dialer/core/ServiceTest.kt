/*
 * Exercises HostService and its receivers with MainActivity composed: a boot broadcast starting
 * the service and recording itself in prefs, a sync that fills AppState and Prefs from the
 * StandInServer, the geo-call dialog's PIN and countdown paths, and the BLE watchdog alarm
 * restarting or stopping the LE scan. One StandInServer serves the whole class, and its URL sits
 * in the "dialer.server" system property while the tests run. Tests reach the running service
 * through StartApp.startRequestedServices and HostService.instance. The until helper polls for
 * results from the service's worker, idling the main looper between polls.
 */
package com.oblelor.dialer.core

import android.Manifest
import android.app.AlarmManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ApplicationProvider
import com.oblelor.dialer.App
import com.oblelor.dialer.MainActivity
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.BleObject
import com.oblelor.dialer.data.HostNumberInfo
import com.oblelor.dialer.data.PendingGeoCall
import com.oblelor.dialer.host.BleScanWatchdogReceiver
import com.oblelor.dialer.host.BootReceiver
import com.oblelor.dialer.host.HostService
import com.oblelor.dialer.net.Api
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.stubs.StandInServer
import com.oblelor.dialer.stubs.StartApp
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Boot, sync, the geo-call gate and the BLE scan watchdog. */
@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    /**
     * Launches MainActivity for each test; the gate dialog is found in this rule's semantics tree,
     * and its mainClock drives the countdown.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so every use asks ApplicationProvider again instead of holding a context from an
     * earlier test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<App>()

    companion object {
        lateinit var server: StandInServer
        // The server must be started before its url can be read; setting the property here, before
        // any test, lets the Api calls below reach this server.
        @BeforeClass @JvmStatic fun up() { server = StandInServer().start(); System.setProperty("dialer.server", server.url) }
        // Clearing the property keeps later test classes in the same JVM from reaching a stopped
        // server.
        @AfterClass @JvmStatic fun down() { server.stop(); System.clearProperty("dialer.server") }
    }

    /** Waits for the service's worker, running what it posts to the main thread. */
    private fun until(cond: () -> Boolean) {
        // At most 100 rounds of sleeping 100 ms and idling the main looper, about 10 s; once cond
        // holds, the remaining rounds do nothing.
        repeat(100) { if (!cond()) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() } }
        // Fails without a message if the condition still does not hold after the last round.
        assertTrue(cond())
    }

    private fun service(): HostService {
        StartApp.startRequestedServices()
        // The !! fails the test at once if no HostService instance exists after the requested
        // services were started.
        return HostService.instance!!
    }

    @Test fun bootStartsTheServiceAndRecordsIt() {
        // Each nextStartedService call takes one entry off Robolectric's queue, so this loop
        // empties it and the check below sees only the boot receiver's start.
        while (shadowOf(app).nextStartedService != null) Unit
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(HostService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // boot_ok and boot_at default to false and 0 here, so the check fails when the receiver
        // wrote neither key to the "prefs" file.
        val sp = app.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        assertTrue(sp.getBoolean("boot_ok", false) && sp.getLong("boot_at", 0) > 0)
        // Other broadcasts are not a boot.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        // The queue was emptied by the earlier read, so any start caused by the screen-on
        // broadcast would show up here.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun syncBringsTheServersNumbersAndKeys() {
        val reg = Api.registerHost("android-host")
        // The sync below runs as this registered host, using the id and secret kept in Prefs.
        Prefs.deviceId = reg.getString("device_id"); Prefs.deviceSecret = reg.getString("device_secret")
        // Only this number has the "call" type; its id is kept to check the key's numberIds.
        val n = Api.numberAdd(Prefs.deviceId!!, Prefs.deviceSecret!!, "+100", "Gate", "call").getInt("id")
        // A "ble" entry with empty phone and label; hostNumbers is expected to hold only "Gate",
        // so this entry must stay out of that list.
        Api.numberAdd(Prefs.deviceId!!, Prefs.deviceSecret!!, "", "", "ble")
        Api.keyCreate(Prefs.deviceId!!, Prefs.deviceSecret!!, "Nanny", listOf(n))
        // A promo on the server, which the sync should carry into AppState.promo.
        server.promo = org.json.JSONObject().put("id", 3).put("title", "Spring offer").put("button_url", "https://app-host.example/p")
        service().syncHostData()
        // Waits on hostKeys; the checks that follow assume numbers, the saved copy in Prefs and
        // the promo are in place by then.
        until { AppState.hostKeys.isNotEmpty() }
        assertEquals(listOf("Gate"), AppState.hostNumbers.map { it.label })
        assertEquals(listOf(n), AppState.hostKeys.single().numberIds)
        assertEquals("Gate", Prefs.getHostNumbers().single().label)
        assertEquals("Spring offer", AppState.promo.value!!.title)
        // A wrong secret: the lists stay and the server counts as unreachable.
        Prefs.deviceSecret = "wrong"
        HostService.instance!!.syncHostData()
        until { !AppState.serverConnected.value }
        // The failed sync leaves the one number from the earlier sync in AppState.
        assertEquals(1, AppState.hostNumbers.size)
    }

    @Test fun gateAsksThePinAndCountsDown() {
        Prefs.saveHostNumbers(listOf(HostNumberInfo(1, "+100", "Gate")))
        service()
        Prefs.setUserPin("2468")
        // Setting pendingGeoCall on the UI thread brings up the dialog; securityLevel "pin" makes
        // it ask for the PIN set just above, so "1111" is wrong.
        rule.runOnUiThread { AppState.pendingGeoCall.value = PendingGeoCall("h1", "Gate", false, phone = "+100", securityLevel = "pin") }
        // The PIN field is taken as the only node on screen that accepts text.
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("1111")
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Неверный PIN").assertExists()
        // A wrong PIN keeps the call pending.
        assertNotNull(AppState.pendingGeoCall.value)
        // Typing adds to the field's text, so this try succeeds only if the field was emptied
        // after the wrong PIN.
        field.performTextInput("2468")
        rule.onNodeWithText("OK").performClick()
        assertNull(AppState.pendingGeoCall.value)
        // Idling the main looper lets the call start that the right PIN posted.
        shadowOf(Looper.getMainLooper()).idle()
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        // ACTION_CALL with tel:+100 places the call directly rather than opening a dialer.
        assertEquals("tel:+100", call.dataString)
        // No auth: a countdown that cancel stops.
        rule.runOnUiThread { AppState.pendingGeoCall.value = PendingGeoCall("h1", "Gate", false, phone = "+100", securityLevel = "auto") }
        rule.onNodeWithText("Cancel").performClick()
        assertNull(AppState.pendingGeoCall.value)
        // Left alone, it calls.
        rule.runOnUiThread { AppState.pendingGeoCall.value = PendingGeoCall("h1", "Gate", false, phone = "+100", securityLevel = "auto") }
        // Moves the Compose clock 6000 ms ahead, then waits up to 5 s of real time for the call to
        // clear pendingGeoCall.
        rule.mainClock.advanceTimeBy(6000)
        rule.waitUntil(5000) { AppState.pendingGeoCall.value == null }
        assertEquals(0, rule.onAllNodesWithText("A rule is about to call").fetchSemanticsNodes().size)
    }

    @Test fun watchdogIsScheduledAndRestartsOrStopsTheScan() {
        val svc = service()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The service set an alarm whose PendingIntent carries WATCHDOG_ACTION; the !! fails if no
        // alarm was scheduled.
        assertEquals(HostService.WATCHDOG_ACTION, shadowOf(alarms.nextScheduledAlarm!!.operation).savedIntent.action)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        // The scan permission and an enabled adapter are granted first, so the receiver below is
        // not stopped by a missing permission or Bluetooth being off.
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter.apply { enable() }
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        rule.runOnUiThread { AppState.bleObjects.clear(); AppState.bleObjects.add(BleObject(1, "Lock", ByteArray(32), 42)) }
        // Objects never seen: the scan is (re)started.
        BleScanWatchdogReceiver().onReceive(svc, Intent(HostService.WATCHDOG_ACTION))
        // Exactly one scan callback is registered, so the restart leaves no second scan running.
        assertEquals(1, scanner.scanCallbacks.size)
        // Bluetooth off closes the gate: the scan stops.
        adapter.disable()
        BleScanWatchdogReceiver().onReceive(svc, Intent(HostService.WATCHDOG_ACTION))
        assertEquals(0, scanner.scanCallbacks.size)
        // The receiver rescheduled itself.
        assertNotNull(alarms.nextScheduledAlarm)
        // AppState outlives the test, so the object is removed to keep it out of later tests.
        rule.runOnUiThread { AppState.bleObjects.clear() }
    }
}
