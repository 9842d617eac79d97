/*
 * Drives HostService with simulated GPS fixes and checks when a saved host-number rule yields a
 * pending geo call or a webhook request, and also calls AutoCombine.matched, AutoCombine.timeReady
 * and TriggerLearning directly. Each service test saves its host numbers and rules to Prefs before
 * creating the service, then feeds an outside fix followed by an inside fix so the zone is entered
 * fresh. The AppState maps are singletons shared by every test, so clear() empties them first. One
 * StandInServer serves the whole class, and the "dialer.server" system property points the app at
 * it.
 */
package com.oblelor.dialer.automation

import android.Manifest
import android.app.Application
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.HostNumberInfo
import com.oblelor.dialer.geo.GeofenceManager
import com.oblelor.dialer.home.HomeScreenTest
import com.oblelor.dialer.host.AutoCombine
import com.oblelor.dialer.host.HostService
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.store.Prefs.GuestTemplate
import com.oblelor.dialer.store.Prefs.TimeEntry
import com.oblelor.dialer.store.TriggerLearning
import com.oblelor.dialer.stubs.StandInServer
import java.time.Duration
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The service's rule evaluation, and the rules it rests on: AutoCombine's combination and time windows, TriggerLearning. */
@RunWith(RobolectricTestRunner::class)
class TriggerTest {
    /**
     * Read on every access, so each use gets the current application context.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Today as TimeEntry counts days, Monday 0 to Sunday 6. */
    private fun today(cal: Calendar = Calendar.getInstance()) = listOf(
        Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY,
    ).indexOf(cal.get(Calendar.DAY_OF_WEEK))

    /**
     * AppState outlives a single test, so a geo match, pending call or armed entry left by one
     * test would change the next test's result.
     */
    @Before fun clear() {
        AppState.pendingGeoCall.value = null
        listOf(AppState.armedAuto, AppState.lastOutOfOrangeAt, AppState.geoMatched, AppState.distances, AppState.wifiMatches).forEach { it.clear() }
    }

    /** A fix a minute after the last one (the tracker asks for one a minute at most). */
    private fun fix(lm: LocationManager, lat: Double, lon: Double) {
        // The short real sleep makes each fix's wall-clock time stamp later than the previous
        // one's.
        Thread.sleep(5)
        // Advancing the main looper clock by 61 s moves past the one-a-minute limit, so this fix
        // is not dropped as too soon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // Both time stamps come from the current clocks, so the fix looks fresh on both the wall
        // clock and the elapsed-realtime clock.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Runs the callbacks that the delivered location posted, so the tracker's evaluation has
        // finished when fix returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun ruleMetInsideRadiusAndTimeWindowAsksForThePin() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Prefs.saveHostNumbers(listOf(HostNumberInfo(5, "+48100", "Gate")))
        // The base rule needs every counted signal ("all"): a 100 m zone around 52.0, 21.0, plus a
        // window covering all of today (minute 0 to 1440), with a PIN asked before the call.
        val rule = GuestTemplate(combineMode = "all", geoEnabled = true, geoLat = 52.0, geoLon = 21.0, radiusM = 100,
            timeEnabled = true, timeEntries = listOf(TimeEntry(setOf(today()), 0, 1440)), authEnabled = true, authMode = "pin")
        // The first copy allows every day except today, so the geo part matches while the time
        // part fails.
        Prefs.saveGuestTemplate(0, 5, rule.copy(timeEntries = listOf(TimeEntry((0..6).toSet() - today(), 0, 1440))))
        // The service reads the saved numbers and rules when it is created, so those must be in
        // Prefs first.
        Robolectric.buildService(HostService::class.java).create()
        val lm = app.getSystemService(LocationManager::class.java)!!

        // Arriving from afar outside the time window: in the zone, the rule is not met.
        fix(lm, 52.05, 21.0)
        // 0.05° of latitude is about 5.6 km, well outside the zone, and 0.0005° is about 56 m,
        // inside the 100 m radius, so this pair counts as arriving.
        fix(lm, 52.0005, 21.0)
        // The key is "h" plus the host id, and the zone match is recorded even though the whole
        // rule is not met.
        assertEquals(true, AppState.geoMatched["h5"])
        assertNull(AppState.pendingGeoCall.value)

        // Inside the radius and the window: the gate asks for the PIN before the call.
        Prefs.saveGuestTemplate(0, 5, rule)
        // With the unrestricted rule saved, leaving and arriving again makes the rule be evaluated
        // on a new entry.
        fix(lm, 52.05, 21.0)
        fix(lm, 52.0005, 21.0)
        val p = AppState.pendingGeoCall.value!!
        assertEquals("h5", p.actionKey)
        // The rule's authMode reaches the pending call as its security level.
        assertEquals("pin", p.securityLevel)
        assertEquals("+48100", p.phone)
        // A met rule also records a learning candidate under the same key.
        assertTrue(TriggerLearning.getStatus("h5").candidates > 0)

        // Inside the window, short of the radius (the orange band): not met.
        HostService.instance!!.geoTracker!!.cancelPending()
        fix(lm, 52.05, 21.0)
        // 0.002° is about 222 m, beyond the 100 m radius, so the zone no longer matches.
        fix(lm, 52.002, 21.0)
        assertEquals(false, AppState.geoMatched["h5"])
        assertNull(AppState.pendingGeoCall.value)
    }

    /**
     * Host 6 has an empty phone and the type "webhook", so a met rule sends a request to the
     * hook's "/open" path instead of asking to call.
     */
    @Test fun metRuleOnAWebhookSendsIt() {
        val hook = HomeScreenTest.Hook()
        try {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            Prefs.saveHostNumbers(listOf(HostNumberInfo(6, "", "Brama", "webhook", "phone")))
            Prefs.setWebhook("h6", "${hook.url}/open", "")
            Prefs.saveGuestTemplate(0, 6, GuestTemplate(geoEnabled = true, geoLat = 52.0, geoLon = 21.0, radiusM = 100))
            Robolectric.buildService(HostService::class.java).create()
            val lm = app.getSystemService(LocationManager::class.java)!!
            fix(lm, 52.05, 21.0)
            fix(lm, 52.0005, 21.0)
            // The request arrives asynchronously, so this polls up to 50 times 100 ms, about 5 s,
            // turning the main looper between checks.
            repeat(50) { if (hook.got.isEmpty()) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() } }
            // single() fails on zero requests and on more than one, so this also checks that the
            // webhook was sent exactly once.
            assertEquals("/open", hook.got.single().path)
        } finally { hook.stop() }
    }

    /**
     * Here the zone comes from Prefs.saveGeo and GeofenceManager rather than a guest template.
     */
    @Test fun geofenceCallWaitingAtTheGateSurvivesTheNextFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Prefs.saveHostNumbers(listOf(HostNumberInfo(5, "+48100", "Gate")))
        Prefs.saveGeo(5, 52.0, 21.0, 100, "+48100", "Gate")
        Robolectric.buildService(HostService::class.java).create()
        GeofenceManager.add(app, 5, 52.0, 21.0, 100)
        val lm = app.getSystemService(LocationManager::class.java)!!
        fix(lm, 52.05, 21.0)
        fix(lm, 52.0005, 21.0)
        assertEquals("h5", AppState.pendingGeoCall.value?.actionKey)
        // A further fix about 67 m out, still inside the radius, must not clear the call already
        // waiting.
        fix(lm, 52.0006, 21.0)
        assertEquals("h5", AppState.pendingGeoCall.value?.actionKey)
    }

    @Test fun combineAllNeedsEveryCountedSignalAnyNeedsOne() {
        val now = System.currentTimeMillis()
        // The service started a minute ago, so an entry one second old falls after the start.
        AppState.serviceStartedAt.value = now - 60_000
        AppState.geoMatched["k"] = true
        AppState.lastOutOfOrangeAt["k"] = now - 1_000
        // The pair reads as 1 of the 2 matches the all mode needs.
        AppState.wifiMatches["k"] = 1 to 2
        val geoWifi = GuestTemplate(geoEnabled = true, wifiEnabled = true)
        val all = geoWifi.copy(combineMode = "all")
        // With the template's default combine mode, the geo signal alone is enough.
        assertTrue(AutoCombine.matched(geoWifi, "k", null))
        assertFalse(AutoCombine.matched(all, "k", null)) // Wi-Fi: 1 of the 2 needed
        AppState.wifiMatches["k"] = 2 to 2
        assertTrue(AutoCombine.matched(all, "k", null))
        // An entry counts for 5 minutes, and only one after the service started.
        AppState.lastOutOfOrangeAt["k"] = now - 6 * 60_000
        assertFalse(AutoCombine.matched(all, "k", null))
        AppState.lastOutOfOrangeAt["k"] = now - 1_000
        // The entry now falls 1 s before the service start, so it does not count.
        AppState.serviceStartedAt.value = now
        assertFalse(AutoCombine.matched(all, "k", null))
        // BLE votes only with a reading; a route is no zone; with nothing to count nothing is met.
        val ble = GuestTemplate(combineMode = "all", wifiEnabled = true, bleEnabled = true)
        // With no BLE reading, BLE does not vote, and Wi-Fi at 2 of 2 meets the rule.
        assertTrue(AutoCombine.matched(ble, "k", null))
        // A reading of false counts as a failed signal under "all".
        assertFalse(AutoCombine.matched(ble, "k", false))
        // BLE is not enabled on this template, so the reading of true is not counted, and the
        // route-mode geo counts as no zone; nothing counts, so nothing is met.
        assertFalse(AutoCombine.matched(GuestTemplate(geoEnabled = true, geoMode = "route"), "k", true))
        // With every signal off, "all" is not treated as met.
        assertFalse(AutoCombine.matched(GuestTemplate(combineMode = "all"), "k", null))
    }

    @Test fun timeWindowStartIsInEndIsOutOvernightNeverAndOnlyUnderAll() {
        val tz = TimeZone.getDefault()
        try {
            // Local time pinned to 12:00:30, so the minute can't turn while this runs.
            val utc = System.currentTimeMillis() % 86_400_000L
            // Local time is utc plus this offset, which is always 12:00:30. For example, at 03:00
            // UTC the offset is 43 230 000 − 10 800 000 = 32 430 000 ms. The offset stays within
            // about ±12 h, so toInt() cannot overflow.
            TimeZone.setDefault(SimpleTimeZone((12 * 3_600_000L + 30_000L - utc).toInt(), "noon"))
            val cal = Calendar.getInstance()
            val day = today(cal)
            // This gives 12 * 60 + 0 = 720 minutes.
            val now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
            // Builds a template that has only the time settings, so timeReady is the only thing
            // under test.
            fun ready(vararg e: TimeEntry, mode: String = "all", on: Boolean = true) =
                AutoCombine.timeReady(GuestTemplate(combineMode = mode, timeEnabled = on, timeEntries = e.toList()))
            assertEquals(720, now)
            // The window [720, 721) holds 720, so the start minute is inside.
            assertTrue(ready(TimeEntry(setOf(day), now, now + 1)))
            // The window [660, 720) ends at 720, so the end minute is outside.
            assertFalse(ready(TimeEntry(setOf(day), now - 60, now)))
            assertFalse(ready(TimeEntry((0..6).toSet() - day, 0, 1440)))
            // A start after its end (780 to 660) is never met, rather than wrapping past midnight.
            assertFalse(ready(TimeEntry(setOf(day), now + 60, now - 60)))
            // An entry with no days does not block the result when another entry matches.
            assertTrue(ready(TimeEntry(emptySet(), 0, 1440), TimeEntry(setOf(day), 0, 1440)))
            // Under "any" the time window is never ready, even for a full-day entry.
            assertFalse(ready(TimeEntry(setOf(day), 0, 1440), mode = "any"))
            assertFalse(ready(TimeEntry(setOf(day), 0, 1440), on = false))
            // With no entries nothing is ready.
            assertFalse(ready())
        } finally {
            // The default time zone is JVM-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(tz)
        }
    }

    @Test fun learningTurnsAutoFireOnAtSixOfTenMatchedAndThenFreezes() {
        TriggerLearning.init(app)
        // Reflection reaches the private preferences so that stored history can be written
        // directly.
        val sp = TriggerLearning::class.java.getDeclaredField("sp").apply { isAccessible = true }.get(TriggerLearning) as SharedPreferences
        val now = System.currentTimeMillis()
        // Nine earlier candidates an hour apart, the first `taps` of them tapped by hand a minute later.
        fun seed(key: String, taps: Int) {
            // Nine candidates, 1 to 9 hours ago.
            val c = (1..9).map { now - it * 3_600_000L }
            // The stored JSON under "tl_"+key holds the candidates in "c" and, in "t", a tap one
            // minute after each of the first `taps` candidates.
            sp.edit().putString("tl_$key", JSONObject().put("c", JSONArray(c)).put("t", JSONArray(c.take(taps).map { it + 60_000L })).put("on", false).toString()).commit()
        }
        seed("a", 9)
        // Nine candidates are not enough for a verdict, even with all nine tapped.
        assertEquals(TriggerLearning.Verdict.LEARNING, TriggerLearning.getStatus("a").verdict)
        assertFalse(TriggerLearning.shouldAutoFireInside("a"))
        seed("b", 5)
        // The tenth candidate brings a verdict: 5 taps of 10 is below 6, so it is disabled.
        TriggerLearning.recordCandidate("b")
        assertEquals(TriggerLearning.Verdict.DISABLED, TriggerLearning.getStatus("b").verdict)
        assertFalse(TriggerLearning.shouldAutoFireInside("b"))
        seed("c", 6)
        // 6 taps of 10 reaches the threshold.
        TriggerLearning.recordCandidate("c")
        assertEquals(TriggerLearning.Verdict.ENABLED, TriggerLearning.getStatus("c").verdict)
        assertTrue(TriggerLearning.shouldAutoFireInside("c"))
        // Once a verdict is set, a further candidate and tap leave the counts at 10 and 6.
        TriggerLearning.recordCandidate("c")
        TriggerLearning.recordManualTap("c")
        assertEquals(10, TriggerLearning.getStatus("c").candidates)
        assertEquals(6, TriggerLearning.getStatus("c").taps)
    }

    companion object {
        private lateinit var server: StandInServer

        @BeforeClass @JvmStatic fun up() {
            server = StandInServer().start()
            // Api reads its server address from this property.
            System.setProperty("dialer.server", server.url)
        }

        @AfterClass @JvmStatic fun down() = server.stop()
    }
}
