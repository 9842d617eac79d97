package com.oblelor.dialer.automation

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertWidthIsAtLeast
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.oblelor.dialer.MainActivity
import com.oblelor.dialer.PinSetupDialog
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.PendingGeoCall
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.store.TriggerLearning
import com.oblelor.dialer.stubs.StandInServer
import com.oblelor.dialer.ui.RuleEditorSheet
import com.oblelor.dialer.ui.components.NumberEditor
import com.oblelor.dialer.ui.theme.DialerTheme
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The editors as a user drives them: the rule sheet, the corridor map, the PIN dialog, the own-number geofence. */
@RunWith(RobolectricTestRunner::class)
class RuleEditorTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** MainActivity's content replaced by one editor (the rows that open it belong to other tabs). */
    private fun show(content: @Composable () -> Unit) = rule.runOnUiThread { rule.activity.setContent { DialerTheme(content) } }

    private fun openOwnRule() = show { RuleEditorSheet(0, 7, null, false, "Gate", {}) }

    /** Real time for a location answer, then the main looper, until [done] (at most 5 s). */
    private fun settle(done: () -> Boolean) {
        repeat(50) { if (!done()) { Thread.sleep(100); rule.waitForIdle() } }
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test fun ownRuleTurnedOnWithPlaceTimeAndPinReadsBack() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        openOwnRule()
        click("Place")
        click("Here")
        moveTo(52.2297, 21.0122)
        settle { Prefs.getGuestTemplate(0, 7).geoLat != null }
        click("100 м")
        click("Time")
        click("Add a window")
        click("PIN or fingerprint")
        click("PIN")
        rule.onNodeWithText("New PIN").performTextInput("2468")
        rule.onNodeWithText("Repeat the PIN").performTextInput("2468")
        rule.onNodeWithText("Save").performClick()

        val t = Prefs.getGuestTemplate(0, 7)
        assertTrue(t.geoEnabled)
        assertEquals(52.2297, t.geoLat!!, 1e-6)
        assertEquals(21.0122, t.geoLon!!, 1e-6)
        assertEquals(100, t.radiusM)
        assertTrue(t.timeEnabled)
        assertEquals(listOf(Prefs.TimeEntry(setOf(0, 1, 2, 3, 4), 540, 1080)), t.timeEntries)
        assertTrue(t.authEnabled)
        assertEquals("pin", t.authMode)
        assertTrue(Prefs.verifyUserPin("2468"))
    }

    @Test fun learnedAutoFireIsShownWithTheConfirmationAndReset() {
        TriggerLearning.init(app)
        TriggerLearning.reset("h7")
        // Ten met rules, each tapped by hand at once: learned.
        repeat(10) { TriggerLearning.recordManualTap("h7"); TriggerLearning.recordCandidate("h7") }
        Prefs.saveGuestTemplate(0, 7, Prefs.GuestTemplate(confirmEnabled = true, requireConfirmation = true))
        openOwnRule()
        rule.onNodeWithText(TriggerLearning.getStatus("h7").reason).performScrollTo().assertExists()
        click("Сбросить обучение")
        assertFalse(TriggerLearning.shouldAutoFireInside("h7"))
        rule.onNodeWithText(TriggerLearning.getStatus("h7").reason).assertExists()
    }

    @Test fun routeDrawnOnCorridorMapIsSavedIntoTheTemplate() {
        Prefs.saveGuestTemplate(0, 7, Prefs.GuestTemplate(geoEnabled = true, geoLat = 52.2297, geoLon = 21.0122, radiusM = 50))
        openOwnRule()
        click("Routes")
        rule.onNodeWithText("Рисовать маршрут").performClick()
        rule.onAllNodes(isRoot()).onLast().performTouchInput {
            swipe(Offset(width * 0.2f, height * 0.8f), Offset(width * 0.6f, height * 0.4f), 600)
        }
        rule.onNodeWithContentDescription("Сохранить").performClick()

        val t = Prefs.getGuestTemplate(0, 7)
        assertEquals("route", t.geoMode)
        assertEquals(1, t.corridors.size)
        assertTrue(t.corridors[0].size >= 2)
        assertEquals(52.2297, t.geoLat!!, 1e-6)
        rule.onNodeWithText("Routes: 1").assertExists()
    }

    @Test fun pinSetupRefusesShortOrUnequalPinsAndSetsTheOneVerified() {
        var set = false
        show { PinSetupDialog({}, { set = true }) }
        rule.onNodeWithText("New PIN").performTextInput("12")
        rule.onNodeWithText("Repeat the PIN").performTextInput("12")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Минимум 4 цифры").assertExists()
        rule.onNodeWithText("New PIN").performTextInput("34")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("PIN не совпадает").assertExists()
        assertFalse(set || Prefs.hasUserPin())
        rule.onNodeWithText("Repeat the PIN").performTextInput("1234")
        rule.onNodeWithText("Save").performClick()
        assertTrue(set)
        assertTrue(Prefs.verifyUserPin("1234"))
        assertFalse(Prefs.verifyUserPin("4321"))
    }

    /** The phone is at [lat], [lon] now. */
    private fun moveTo(lat: Double, lon: Double) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        rule.waitForIdle()
    }

    @Config(qualifiers = "w360dp-h800dp") @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun ownNumberGeofenceCapturedHereMakesItsCallWaitOnArrivalUntilRemoved() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        AppState.pendingGeoCall.value = null
        val status = mutableListOf<String>()
        show { NumberEditor(3, "+48100", "Gate", { status += it }) }
        rule.onNodeWithText("Auto-call by place").performClick()
        rule.onNodeWithText("Захватить здесь").performClick()
        moveTo(52.1, 21.0)
        settle { status.isNotEmpty() }
        assertEquals("Геозона активна", status.last())
        assertEquals(52.1, Prefs.getSavedGeo(3)!!.getDouble("lat"), 1e-9)

        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(75f) }
        rule.onNodeWithText("Сохранить радиус").performClick()
        assertEquals("Радиус обновлён", status.last())
        assertEquals(75, Prefs.getSavedGeo(3)!!.getInt("radius"))

        // Away, then back at the point: the number's call waits at the gate.
        moveTo(52.12, 21.0)
        moveTo(52.1003, 21.0)
        assertEquals(PendingGeoCall("h3", "Gate", false, "+48100", 0), AppState.pendingGeoCall.value)

        AppState.pendingGeoCall.value = null
        rule.onNodeWithText("Удалить").assertWidthIsAtLeast(48.dp).performClick()
        assertEquals("Геозона удалена", status.last())
        assertNull(Prefs.getSavedGeo(3))
        moveTo(52.12, 21.0)
        moveTo(52.1, 21.0)
        assertNull(AppState.pendingGeoCall.value)
    }

    companion object {
        private lateinit var server: StandInServer

        @BeforeClass @JvmStatic fun up() {
            server = StandInServer().start()
            System.setProperty("dialer.server", server.url)
        }

        @AfterClass @JvmStatic fun down() = server.stop()
    }
}
