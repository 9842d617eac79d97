/*
 * Checks the shell MainActivity composes: the title and tabs at start, tabs appearing and leaving
 * with the saved host numbers, the help screen with its seven-tap switch into developer mode, the
 * language picker saved in Prefs.lang and applied on App.onCreate, and the incoming-message popup
 * and the timed error snack. State is set through Prefs and AppState on the UI thread, and then
 * AppState.reload brings the lists in line with Prefs. Each check reads the rendered semantics
 * tree.
 */
package com.oblelor.dialer.core

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.oblelor.dialer.App
import com.oblelor.dialer.MainActivity
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.HostNumberInfo
import com.oblelor.dialer.data.IncomingMessage
import com.oblelor.dialer.host.HostService
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.stubs.StartApp
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start, the tabs, help, language and messages. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * One saved number followed by AppState.reload is what brings in the "Biznes" tab; both run on
     * the UI thread that the shell observes.
     */
    private fun withOwnNumber() = rule.runOnUiThread {
        Prefs.saveHostNumbers(listOf(HostNumberInfo(7, "+100200300", "Gate")))
        AppState.reload()
    }

    /** The top bar's buttons, left to right: info (while help is closed), then the flag. */
    private fun topBarButton(i: Int) = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .filter { it.boundsInRoot.top < 32f }.sortedBy { it.boundsInRoot.left }[i]
        .let { n -> rule.onNode(SemanticsMatcher("top bar button") { it.id == n.id }) }

    @Test fun startShowsShellAndStartsTheService() {
        rule.onNodeWithText("Entrixy").assertIsDisplayed()
        // "Osobiste" and "Menu" show with no host numbers saved.
        rule.onNodeWithText("Osobiste").assertIsDisplayed()
        rule.onNodeWithText("Menu").assertIsDisplayed()
        StartApp.startRequestedServices()
        // A foreground notification and a positive serviceStartedAt show that the service reached
        // its running state.
        assertNotNull(shadowOf(HostService.instance!!).lastForegroundNotification)
        assertTrue(AppState.serviceStartedAt.value > 0)
    }

    @Test fun tabsFollowActionsAndOwnObjects() {
        // With no numbers saved, the "Biznes" tab is not composed at all.
        assertEquals(0, rule.onAllNodesWithText("Biznes").fetchSemanticsNodes().size)
        withOwnNumber()
        rule.onNodeWithText("Biznes").assertIsDisplayed()
        // Both tabs are clicked before the numbers go, so the shell is left on "Menu" while tabs 0
        // and 2 are removed.
        rule.onNodeWithText("Ukryte").performClick()
        rule.onNodeWithText("Menu").performClick()
        // The objects go: tabs 0 and 2 disappear.
        rule.runOnUiThread { Prefs.saveHostNumbers(emptyList()); AppState.reload() }
        // Lets the shell recompose after the reload before counting nodes.
        rule.waitForIdle()
        assertEquals(0, rule.onAllNodesWithText("Ukryte").fetchSemanticsNodes().size)
        assertEquals(0, rule.onAllNodesWithText("Biznes").fetchSemanticsNodes().size)
    }

    @Test fun helpOpensClosesAndSevenTapsTurnOnDeveloperMode() {
        topBarButton(0).performClick()
        rule.onNodeWithText("How the app works").assertIsDisplayed()
        // The version line lies below the fold, so it is scrolled into view before tapping.
        val version = rule.onNodeWithText("v1.0").performScrollTo()
        repeat(6) { version.performClick() }
        // Six taps leave developer mode off; only the seventh turns it on.
        assertFalse(Prefs.devMode)
        version.performClick()
        assertTrue(Prefs.devMode)
        // The back press goes through the activity's dispatcher on the UI thread, which closes
        // help rather than the activity.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals(0, rule.onAllNodesWithText("How the app works").fetchSemanticsNodes().size)
    }

    @Test fun languagePickIsSavedAndAppliedOnTheNextStart() {
        topBarButton(1).performClick()
        // All seven language names must be on screen at once.
        assertEquals(7, listOf("English", "Deutsch", "Español", "Français", "Português", "Русский", "中文")
            .count { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() })
        rule.onNodeWithText("Deutsch").performClick()
        assertEquals("de", Prefs.lang)
        // Running App.onCreate again stands for the next start, which should apply the saved "de".
        ApplicationProvider.getApplicationContext<App>().onCreate()
        assertEquals("de", Locale.getDefault().language)
        // Locale's default is JVM-wide, so it is put back to English to keep it out of later
        // tests.
        Locale.setDefault(Locale.ENGLISH)
    }

    @Test fun incomingMessagePopupAndSnack() {
        rule.runOnUiThread { AppState.incomingMessage.value = IncomingMessage("From the owner", "Code 1234, see https://example.org") }
        rule.onNodeWithText("From the owner").assertIsDisplayed()
        // OK closes the popup by clearing incomingMessage.
        rule.onNodeWithText("OK").performClick()
        assertNull(AppState.incomingMessage.value)
        // errorSnack holds a string resource id, shown here as "Network error".
        rule.runOnUiThread { AppState.errorSnack.value = com.oblelor.dialer.R.string.network_error }
        rule.onNodeWithText("Network error").assertIsDisplayed()
        // After 3500 ms on the Compose clock the snack is gone.
        rule.mainClock.advanceTimeBy(3500)
        assertEquals(0, rule.onAllNodesWithText("Network error").fetchSemanticsNodes().size)
    }
}
