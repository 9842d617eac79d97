/*
 * Drives the home tab of the real MainActivity under Robolectric. Each test writes objects into
 * Prefs, reloads AppState, finds cards by their text and on-screen position, and then checks the
 * started intents, the journal, the inline statuses and the requests that reach a loopback Hook or
 * the shared StandInServer. The companion starts one StandInServer per class and sets
 * dialer.server to its URL before any test runs. reset clears the AppState singletons that outlive
 * a single test. Background results are awaited by idling the main looper inside waitUntil polls,
 * each with an 8-second limit.
 */
package com.oblelor.dialer.home

import android.os.Looper
import android.Manifest
import android.app.Application
import android.content.Intent
import android.telecom.TelecomManager
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.oblelor.dialer.MainActivity
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.BleObject
import com.oblelor.dialer.data.HostNumberInfo
import com.oblelor.dialer.data.PromoData
import com.oblelor.dialer.net.Api
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.stubs.StandInServer
import com.oblelor.dialer.ui.components.buildStreamAuthHeaders
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import kotlin.math.abs
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelecomManager

/** Tab 0 through the real MainActivity/DialerApp, with data in Prefs and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeScreenTest {
    /**
     * Launches MainActivity for each test. The same rule gives access to its scenario, which the
     * reorder test recreates.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use reads the current application. shadowOf(app) both pops started
     * activities and grants permissions.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** A loopback HTTP listener: records each request (method, path, headers, body), answers [code] with [body]. */
    class Hook(var code: Int = 200, var body: ByteArray = ByteArray(0)) {
        // Header names arrive lowercased with only their first value kept, and the body is decoded
        // as UTF-8, so tests compare plain strings.
        data class Req(val method: String, val path: String, val headers: Map<String, String>, val body: String)
        // The HttpServer handler thread appends here while the test thread reads inside waitUntil,
        // so the list must tolerate concurrent reads and writes.
        val got = CopyOnWriteArrayList<Req>()
        // Port 0 lets the OS pick a free port, so several Hooks can run at once. Backlog 0 means
        // the system default.
        private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            /**
             * A single "/" context catches every path, so tests tell endpoints apart by Req.path
             * (for example "/open" versus "/srv").
             */
            createContext("/") { ex ->
                val h = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
                // The request is recorded before the response goes out, so a waiter on got can
                // return before the client has its answer.
                got.add(Req(ex.requestMethod, ex.requestURI.path, h, ex.requestBody.readBytes().decodeToString()))
                // A length of -1 tells HttpServer there is no body. code and body are vars read on
                // each request, so changes after construction apply to later requests.
                ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
                // Closing the response stream completes the exchange.
                ex.responseBody.use { it.write(body) }
            }
            /**
             * Started inside apply, so the listener accepts requests as soon as the constructor
             * returns.
             */
            start()
        }
        // Built from the port actually bound. Tests append a path to it, or use it bare and then
        // see path "/".
        val url get() = "http://127.0.0.1:${http.address.port}"
        // Stops at once, without a grace delay. Every test that makes a Hook calls this in
        // finally, so the port is released even when an assertion fails.
        fun stop() = http.stop(0)
    }

    /**
     * Clears the AppState fields that a previous test in the same JVM may have set, then reloads
     * the lists from Prefs.
     */
    @Before fun reset() {
        AppState.inlineStatuses.clear(); AppState.promo.value = null; AppState.pendingWidgetFire.value = null
        // With the online set empty, every device counts as offline until a test marks its ids
        // online.
        AppState.setOnlineDevices("test", emptySet())
        AppState.reload()
    }

    /** Two own numbers (a call and a phone webhook) and a BLE lock, then the app reloads them. */
    private fun ownObjects(webhookMode: String = "phone") {
        // Keys follow the object kind and id: these two become h1 and h2. The webhook has an empty
        // phone, and its mode is taken from the argument.
        Prefs.saveHostNumbers(listOf(
            HostNumberInfo(1, "+15550001", "Gate"),
            HostNumberInfo(2, "", "Garage", "webhook", webhookMode),
        ))
        // The BLE object becomes key b3. No online set ever includes it, so it shows as offline.
        Prefs.updateBleObject(BleObject(3, "Door", ByteArray(16), 7))
        // The screen reads the live AppState lists, so saving to Prefs alone would not show the
        // objects.
        load()
    }

    /**
     * Recomposition must finish before any node lookups that follow.
     */
    private fun load() { AppState.reload(); rule.waitForIdle() }
    /**
     * Smaller means higher on screen. fetchSemanticsNode fails unless exactly one node carries the
     * text.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    /**
     * Each poll idles the main looper so that results posted there are delivered. waitUntil throws
     * after 8 s.
     */
    private fun waitFor(text: String) = rule.waitUntil(8000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /** The [button] on [label]'s card: the one nearest to the label's line. */
    private fun card(label: String, button: String): SemanticsNodeInteraction {
        // The label must match exactly one node, or the fetch fails.
        val y = rule.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.center.y
        val all = rule.onAllNodesWithText(button)
        // Picks the button whose vertical centre is closest to the label's. For example, a label
        // centred at y=300 with "Call" buttons at y=320 and y=620 gives the first one.
        return all[all.fetchSemanticsNodes().withIndex().minBy { abs(it.value.boundsInRoot.center.y - y) }.index]
    }
    /**
     * Pops the next started activity even when it is not a call, so each intent can be observed
     * only once. A non-call intent, or no intent at all, yields null.
     */
    private fun startedCall(): Intent? = shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CALL }

    @Test fun cardsInSavedOrderWithLabelsAndState() {
        // The saved order of keys is b3, h2, h1. This must be written before ownObjects loads, and
        // it should produce the top-to-bottom order Door, My garage, Gate.
        Prefs.actionOrder = listOf("b3", "h2", "h1")
        Prefs.setLabelOverride("h2", "My garage")
        ownObjects()
        // Attaches a status text to the h1 card with the "warning" kind.
        AppState.setInlineStatus("h1", "Line busy", "warning", 60_000)
        rule.waitForIdle()
        assertTrue(top("Door") < top("My garage") && top("My garage") < top("Gate"))
        rule.onNodeWithText("Offline").assertExists()            // the lock was never seen
        rule.onNodeWithText("Line busy").assertExists()
        // The override replaces the object's own label, so "Garage" appears nowhere on screen.
        assertEquals(0, rule.onAllNodesWithText("Garage").fetchSemanticsNodes().size)
    }

    @Test fun callCardAsksThenCallsItsNumber() {
        ownObjects()
        card("Gate", "Call").performClick()
        // The card's button only opens a confirmation dialog, so no call intent exists yet.
        assertNull(startedCall())
        // The dialog ancestor separates the dialog's Call button from the card buttons of the same
        // text.
        rule.onNode(hasText("Call") and hasAnyAncestor(isDialog())).performClick()
        assertEquals("tel:+15550001", startedCall()!!.data.toString())
        val e = AppState.journal.last()
        // The journal entry records who ("Me"), the shown label and the action key.
        assertEquals(listOf("Me", "Gate", "h1"), listOf(e.who, e.what, e.key))
        assertEquals("Sent", AppState.inlineStatuses["h1"]!!.text)
    }

    /** Robolectric's TelecomManager, counting the calls it ends. */
    @Implements(TelecomManager::class)
    class EndCallCounter : ShadowTelecomManager() {
        /**
         * Stands in for every endCall during this test and counts each one. Returning true reports
         * the call as ended.
         */
        @Implementation override fun endCall(): Boolean { ended++; return true }
        /**
         * Static through the companion, so the count survives across shadow instances and has to
         * be reset by hand.
         */
        companion object { var ended = 0 }
    }

    @Test @Config(shadows = [EndCallCounter::class])
    fun hangupEndsTheCallAfterItsSecondsOnlyWithThePermission() {
        ownObjects()
        // Asks for number 1 to be hung up 20 s after its call starts.
        Prefs.setNumberHangup(1, 20)
        EndCallCounter.ended = 0
        // Runs the two-step call flow and consumes the started call intent, so the next check
        // starts from an empty queue.
        fun call() {
            card("Gate", "Call").performClick()
            rule.onNode(hasText("Call") and hasAnyAncestor(isDialog())).performClick()
            assertEquals("tel:+15550001", startedCall()!!.data.toString())
        }
        call()
        // 30 s is past the 20 s hang-up, yet nothing ends the call because ANSWER_PHONE_CALLS has
        // not been granted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(0, EndCallCounter.ended)
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS)
        call()
        // 19 s and then 2 more bracket the 20 s setting for the second call: the call is not ended
        // at 19 s and is ended by 21 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19))
        assertEquals(0, EndCallCounter.ended)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1, EndCallCounter.ended)
    }

    @Test fun webhookFromThePhoneAndThroughTheServer() {
        val hook = Hook()
        try {
            ownObjects()
            // Stores the URL and secret locally for h2, which is in phone mode, so the app itself
            // POSTs to the Hook.
            Prefs.setWebhook("h2", "${hook.url}/open", "s3cret")
            card("Garage", "Open").performClick()
            rule.waitUntil(8000) { shadowOf(Looper.getMainLooper()).idle(); hook.got.isNotEmpty() }
            // The secret travels in the x-webhook-secret header. The Hook lowercases header names,
            // which makes this lookup stable.
            assertEquals(listOf("POST", "/open", "s3cret"), hook.got[0].let { listOf(it.method, it.path, it.headers["x-webhook-secret"]) })
            // The JSON body names the action key that fired.
            assertEquals("h2", JSONObject(hook.got[0].body).getString("key"))
            waitFor("Sent")
            assertEquals("Garage", AppState.journal.last().what)

            // Server mode and a device: the stand-in sends the webhook and records the device action.
            val reg = Api.registerHost("phone")
            val (did, sec) = reg.getString("device_id") to reg.getString("device_secret")
            // A device of kind "socket" is registered under the host. Its id links the device-type
            // number created below.
            val dev = Api.deviceRegister(did, sec, "socket").getInt("device_id")
            // This webhook has mode "server", so the app asks the server to fire it instead of
            // calling the URL directly.
            val wh = Api.numberAdd(did, sec, "", "Barrier", "webhook", "${hook.url}/srv", "k9", "server").getInt("id")
            val sock = Api.numberAdd(did, sec, "", "Socket", "device", deviceId = dev).getInt("id")
            // From here on, the app's API calls run as this host.
            Prefs.deviceId = did; Prefs.deviceSecret = sec
            // Replaces the local list with the server-issued ids, so the cards map to the server
            // records.
            Prefs.saveHostNumbers(listOf(HostNumberInfo(wh, "", "Barrier", "webhook", "server"), HostNumberInfo(sock, "", "Socket", "device", deviceId = dev)))
            // Marks the socket's device online, so its card fires instead of reporting offline.
            AppState.setOnlineDevices("test", setOf(dev))
            load()
            card("Barrier", "Open").performClick()
            // The second Hook request comes from the server path, with its own path and secret.
            rule.waitUntil(8000) { shadowOf(Looper.getMainLooper()).idle(); hook.got.size == 2 }
            assertEquals(listOf("/srv", "k9"), hook.got[1].let { listOf(it.path, it.headers["x-webhook-secret"]) })
            card("Socket", "Open").performClick()
            // server.fired records every action the server was asked to perform. The check waits
            // for the socket's record with type "device".
            rule.waitUntil(8000) { shadowOf(Looper.getMainLooper()).idle(); server.fired.any { it.getInt("id") == sock && it.getString("type") == "device" } }
            // Three entries are expected: Garage from the phone-mode step, then Barrier and
            // Socket.
            rule.waitUntil(8000) { shadowOf(Looper.getMainLooper()).idle(); AppState.journal.size == 3 }
            assertEquals(listOf("Barrier", "Socket"), AppState.journal.takeLast(2).map { it.what })
        } finally { hook.stop() }
    }

    @Test fun streamCardLoadsTheSnapshotWithItsAuthHeader() {
        // Encodes a 4×3 bitmap as PNG, so the Hook serves a real image the card can decode.
        val png = java.io.ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(4, 3, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val cam = Hook(body = png)
        try {
            // Written before ownObjects loads, so number 1 has a snapshot source with basic
            // credentials and a 60 s interval.
            Prefs.setSnapshot(1, Prefs.SnapshotConfig(true, "${cam.url}/snap.png", "basic", "user:pass", intervalSec = 60))
            ownObjects()
            // The Camera button exists only on a card that has a snapshot configured.
            rule.onNodeWithContentDescription("Camera").performClick()
            rule.waitUntil(8000) { shadowOf(Looper.getMainLooper()).idle(); cam.got.isNotEmpty() }
            // The request carries the Basic Authorization value that buildStreamAuthHeaders makes
            // from the same credentials (see streamAuthHeaders below).
            assertEquals(listOf("/snap.png", "Basic dXNlcjpwYXNz"), cam.got[0].let { listOf(it.path, it.headers["authorization"]) })
            // Loaded: the spinner is gone and no error shows.
            rule.waitUntil(8000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
            // The absence of the stream error text confirms the image decoded and did not fall
            // back to the error state.
            assertEquals(0, rule.onAllNodesWithText("Поток недоступен").fetchSemanticsNodes().size)
        } finally { cam.stop() }
    }

    @Test fun dragReorderPersistsAcrossARestart() {
        ownObjects()
        // Without a saved order, host numbers come first in list order and BLE objects after them.
        val before = listOf("Gate", "Garage", "Door").map { top(it) }
        assertTrue(before[0] < before[1] && before[1] < before[2])
        // step is the distance between two neighbouring card tops.
        val step = before[1] - before[0]
        // Handle 0 belongs to the top card, Gate.
        rule.onAllNodesWithContentDescription("Drag to reorder")[0].performTouchInput {
            down(center)
            // Drags 2.2 steps in 20 moves of 16 ms each. With step=100 px that is 220 px, 11 px
            // per move, which carries Gate past Door to the bottom.
            repeat(20) { moveBy(androidx.compose.ui.geometry.Offset(0f, step * 2.2f / 20)); advanceEventTime(16) }
            up()
        }
        rule.waitForIdle()
        // The new order is saved as soon as the drag ends, before any restart.
        assertEquals(listOf("h2", "b3", "h1"), Prefs.actionOrder)
        // A restart: the live lists are refilled from Prefs and the activity is made anew.
        AppState.hostNumbers.clear(); AppState.bleObjects.clear()
        rule.activityRule.scenario.recreate()
        load()
        assertTrue(top("Garage") < top("Door") && top("Door") < top("Gate"))
    }

    @Test fun promoBannerOpensItsUrl() {
        ownObjects()
        // Setting promo.value alone makes the banner appear. No reload is needed.
        AppState.promo.value = PromoData(5, "card", null, null, "Spring offer", "Two keys free", "Get it", "https://promo.example/5", null, null, "inline")
        rule.waitForIdle()
        rule.onNodeWithText("Two keys free").assertExists()
        rule.onNodeWithText("Get it").performClick()
        val i = shadowOf(app).nextStartedActivity
        // The banner button opens the promo URL as ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to "https://promo.example/5", i.action to i.data.toString())
    }

    @Test fun widgetTapFiresItsActionOnce() {
        ownObjects()
        // A widget tap arrives through this field, and the key alone is enough to fire h1.
        AppState.pendingWidgetFire.value = "h1"
        rule.waitForIdle()
        // The call starts at once, with no confirmation dialog as on a card tap.
        assertEquals("tel:+15550001", startedCall()!!.data.toString())
        // Clearing the field after firing is what keeps the action from running again on the next
        // recomposition.
        assertNull(AppState.pendingWidgetFire.value)
        assertNull(startedCall())
    }

    @Test fun streamAuthHeaders() {
        // Arguments are type, value and header name. Basic puts the encoded value into
        // Authorization and ignores the header name.
        assertEquals(mapOf("Authorization" to "Basic dXNlcjpwYXNz"), buildStreamAuthHeaders("basic", "user:pass", ""))
        // Bearer uses the value as it stands and ignores the custom header name.
        assertEquals(mapOf("Authorization" to "Bearer t0k"), buildStreamAuthHeaders("bearer", "t0k", "X-Api"))
        // The "header" type sends the value under the given name.
        assertEquals(mapOf("X-Api" to "v"), buildStreamAuthHeaders("header", "v", "X-Api"))
        // Each of these yields no headers: a blank basic value, the header type with no name,
        // "Bearer" capitalised (type matching is case-sensitive), and an unknown type.
        for ((t, v, h) in listOf(Triple("basic", " ", ""), Triple("header", "v", ""), Triple("Bearer", "t", ""), Triple("none", "v", "X")))
            assertEquals(emptyMap<String, String>(), buildStreamAuthHeaders(t, v, h))
    }

    @Test fun failuresCancelAndReceivedNumbers() {
        // Every request to this Hook gets 500 and an empty body.
        val hook = Hook(code = 500)
        try {
            ownObjects()
            // Cancelling the call dialog calls nobody.
            card("Gate", "Call").performClick()
            rule.onNode(hasText("Cancel") and hasAnyAncestor(isDialog())).performClick()
            assertNull(startedCall())
            // A webhook that answers 500 shows the error and logs it with the reason.
            Prefs.setWebhook("h2", hook.url, "")
            card("Garage", "Open").performClick()
            waitFor("Error: HTTP 500")
            // The failure reason is appended to the label in the journal.
            assertEquals("Garage (HTTP 500)", AppState.journal.last().what)
            assertNull(hook.got[0].headers["x-webhook-secret"])

            // An offline device (the server does not have it) and a received number, fired by its user key.
            val reg = Api.registerHost("owner")
            val (did, sec) = reg.getString("device_id") to reg.getString("device_secret")
            // Device id 999 was never registered on the server, so this device can never be
            // online.
            val dev = Api.numberAdd(did, sec, "", "Pump", "device", deviceId = 999).getInt("id")
            val gate = Api.numberAdd(did, sec, "+15550009", "Their gate", "call").getInt("id")
            // Issues a user key that covers only the gate number.
            val userKey = Api.keyCreate(did, sec, "for guest", listOf(gate)).getString("user_key")
            Prefs.deviceId = did; Prefs.deviceSecret = sec
            Prefs.saveHostNumbers(listOf(HostNumberInfo(dev, "", "Pump", "device", deviceId = 999)))
            // Adds the key as a guest key with a local id, and the received numbers are stored
            // under that id.
            val g = Prefs.addGuestKey(userKey, null)
            Prefs.saveIncomingNumbers(g.localId, listOf(com.oblelor.dialer.data.GuestNumberInfo(gate, "Their gate")))
            load()
            rule.onNodeWithText("Offline").assertExists()
            // An offline device is still fired when tapped, and the inline status reports the
            // failure.
            card("Pump", "Open").performClick()
            waitFor("Error: offline")
            card("Their gate", "Open").performClick()
            // A received number fires through the server, which records the user key under "by".
            rule.waitUntil(8000) { shadowOf(Looper.getMainLooper()).idle(); server.fired.any { it.getString("by") == userKey } }
            assertEquals(gate, server.fired.last().getInt("id"))
            // Keys of received numbers combine the guest key's local id and the number id. For
            // example, local id 1 and number 4 give "g1n4".
            rule.waitUntil(8000) { shadowOf(Looper.getMainLooper()).idle(); AppState.journal.last().key == "g${g.localId}n$gate" }
        } finally { hook.stop() }
    }

    companion object {
        /**
         * Shared by every test in the class and reached from the tests through the companion.
         */
        lateinit var server: StandInServer

        @BeforeClass @JvmStatic fun up() {
            server = StandInServer().start()
            // Set before any activity starts. MenuTest later points the property at a dead port to
            // force a network error, so the app reads it for its requests.
            System.setProperty("dialer.server", server.url)
        }

        @AfterClass @JvmStatic fun down() = server.stop()
    }
}
