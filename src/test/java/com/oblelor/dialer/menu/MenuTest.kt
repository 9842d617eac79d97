/*
 * Drives the Menu tab sections: the journal, the event sounds and the system tools. Played sounds
 * are counted through Robolectric's ShadowMediaPlayer create listener, and sent reports are read
 * from StandInServer.crashReports. Each test starts with an empty journal and an empty report
 * list, and with media info provided for any data source so that players can be created for files
 * that do not exist.
 */
package com.oblelor.dialer.menu

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.oblelor.dialer.MainActivity
import com.oblelor.dialer.R
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.HostNumberInfo
import com.oblelor.dialer.data.Journal
import com.oblelor.dialer.home.HomeScreenTest
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.stubs.StandInServer
import com.oblelor.dialer.util.SoundPlayer
import java.io.File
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Incremented by the create listener each time a MediaPlayer is made, so it counts played
     * sounds. Tests set it back to 0 before each counted step.
     */
    private var players = 0

    companion object {
        lateinit var server: StandInServer
        /**
         * Each test class starts its own server and repoints dialer.server to it.
         */
        @BeforeClass @JvmStatic fun up() { server = StandInServer().start(); System.setProperty("dialer.server", server.url) }
        @AfterClass @JvmStatic fun down() = server.stop()
    }

    @Before fun reset() {
        AppState.journal.clear()
        server.crashReports.clear()
        // Without registered media info, ShadowMediaPlayer rejects a data source. This provider
        // answers for every source with 100 ms of duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        ShadowMediaPlayer.setCreateListener { _, _ -> players++ }
    }

    /**
     * Resolves string resources, so the checks follow the app's own texts.
     */
    private fun s(res: Int) = ctx.getString(res)

    /** Opens tab 3 and one of its sections. */
    private fun openMenu(section: Int) {
        // Opens the Menu tab and then the section. Calling it again switches sections and rebuilds
        // them.
        rule.onNodeWithText("Menu").performClick()
        rule.onNodeWithText(s(section)).performClick()
        rule.waitForIdle()
    }

    @Test fun journalListsCopiesSharesAndClears() {
        Journal.log(s(R.string.journal_who_me), "Gate", "h1")
        Journal.log(s(R.string.journal_who_me), "Garage", "h2")
        openMenu(R.string.tab_journal)
        rule.onNodeWithText("Gate").assertExists()
        rule.onNodeWithText("Garage").assertExists()

        // Copies the whole journal as text to the clipboard.
        rule.onNodeWithContentDescription(s(R.string.journal_copy)).performClick()
        val clip = ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.contains("Gate") && clip.contains("Garage"))

        rule.onNodeWithContentDescription(s(R.string.journal_share)).performClick()
        val chooser = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Garage"))

        rule.onNodeWithContentDescription(s(R.string.journal_clear)).performClick()
        rule.onNodeWithText(s(R.string.journal_empty)).assertExists()
        AppState.reload() // what the service does at the next start
        assertTrue(AppState.journal.isEmpty())
    }

    @Test fun cardTapPlaysTapThenSuccess_volumeAndMutedEventAreSavedAndObeyed() {
        val hook = HomeScreenTest.Hook()
        val played = mutableListOf<ShadowMediaPlayer>()
        // Replaces the listener from reset so that each created shadow is collected in order,
        // while players is still counted.
        ShadowMediaPlayer.setCreateListener { _, sh -> played += sh; players++ }
        // Own sounds for the two events tell them apart.
        val own = listOf("tap", "success").map { Uri.fromFile(File(ctx.filesDir, "sound_$it")).also { u -> Prefs.setEventSoundUri(it, u.toString()) } }
        Prefs.saveHostNumbers(listOf(HostNumberInfo(2, "", "Garage", "webhook", "phone")))
        Prefs.setWebhook("h2", hook.url, "")
        AppState.reload()
        rule.onNodeWithText("Open").performClick()
        // A single Open tap should create two players: first the tap sound, then the success
        // sound.
        rule.waitUntil(8000) { shadowOf(Looper.getMainLooper()).idle(); played.size == 2 }
        hook.stop()
        // Comparing in order proves tap played before success and that each used its own URI.
        assertEquals(own.map { DataSource.toDataSource(ctx, it) }, played.map { it.dataSource })
        players = 0

        openMenu(R.string.settings_tab_sounds)
        // The seventh card is "success": switching it off mutes the event.
        rule.onAllNodes(isToggleable())[6].performScrollTo().performClick()
        // The toggle saves the mute to Prefs at once.
        assertTrue(Prefs.isEventSoundMuted("success"))
        // A muted event creates no player at all.
        SoundPlayer.playEvent(ctx, "success")
        assertEquals(0, players)
        SoundPlayer.playEvent(ctx, "tap")
        assertEquals(1, players)

        // The volume slider is the only node with SetProgress. Setting it to 0f saves an app
        // volume of 0.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0f) }
        assertEquals(0f, Prefs.appVolume)
        SoundPlayer.playEvent(ctx, "tap")
        // With the volume at 0, playing tap creates no player, so the count stays at 1.
        assertEquals(1, players)
    }

    @Test fun crashCardSendsAndDebugSheetsOpenInDeveloperModeOnly() {
        Thread.sleep(300) // the start-up upload deletes any crash.log it finds; let it pass
        // The leading "===" line and the body are written so the card detects a crash log and
        // sends its text.
        File(ctx.filesDir, "crash.log").writeText("=== test ===\nboom in Gate\n")
        openMenu(R.string.settings_tab_system)
        rule.onNodeWithText("Найден лог сбоя").assertExists()
        rule.onNodeWithText("Отправить").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("Отправлено").fetchSemanticsNodes().isNotEmpty() }
        // Exactly one report reaches the server, and it carries the log text.
        assertTrue(server.crashReports.single().getString("text").contains("boom in Gate"))
        rule.onNodeWithContentDescription("Поделиться").performClick()
        @Suppress("DEPRECATION") val shared = shadowOf(ctx).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("boom in Gate"))
        // The debug sheets stay hidden until developer mode is on.
        rule.onNodeWithText("Icons").assertDoesNotExist()

        Prefs.devMode = true
        // Leaving for the sounds section and returning rebuilds the system section, so it picks up
        // devMode=true.
        openMenu(R.string.settings_tab_sounds); openMenu(R.string.settings_tab_system)
        rule.onNodeWithText("Icons").performScrollTo().performClick()
        rule.onNodeWithText("Иконки UI", substring = true).assertExists()
        // Closes the icons sheet, so the Controls button can be reached.
        rule.onNodeWithText("Закрыть").performScrollTo().performClick()
        rule.onNodeWithText("Controls").performScrollTo().performClick()
        rule.onNodeWithText("Элементы управления").assertExists()
    }

    @Test fun systemSendsGoUpByKindDebugReadingsShowAndAFailedSendShowsTheNetworkError() {
        Prefs.devMode = true
        // Two log files feed the two sends, so each report can be matched to its kind by its
        // content.
        File(ctx.filesDir, "host.log").writeText("host line\n")
        File(ctx.filesDir, "fcm.log").writeText("fcm line\n")
        openMenu(R.string.settings_tab_system)
        rule.onNodeWithText("Send logs").performClick()
        rule.onNodeWithText("FCM diagnostics").performScrollTo().performClick()
        rule.waitUntil(5000) { server.crashReports.size == 2 }
        // Reports are keyed by their "kind": manual logs and FCM diagnostics are sent under
        // different kinds.
        val byKind = server.crashReports.associate { it.getString("kind") to it.getString("text") }
        assertTrue(byKind["manual-logs"]!!.contains("host line"))
        assertTrue(byKind["fcm-diag"]!!.contains("fcm line"))

        // The debug sheet shows 12.9 as "12m", so the fraction is cut off, not rounded up.
        AppState.distances["h1"] = 12.9f
        // The pair 3 to 5 is shown as "3/5".
        AppState.wifiMatches["h1"] = 3 to 5
        rule.onNodeWithText("Debug").performScrollTo().performClick()
        rule.onNodeWithText("h1=12m", substring = true).assertExists()
        rule.onNodeWithText("h1=3/5", substring = true).assertExists()
        rule.onNodeWithText(s(R.string.btn_close)).performClick()
        // Closing the sheet removes its text from the tree.
        rule.onNodeWithText("h1=12m", substring = true).assertDoesNotExist()
        AppState.distances.clear(); AppState.wifiMatches.clear()

        // Port 1 on loopback refuses connections, so the next send fails with the network error
        // text.
        System.setProperty("dialer.server", "http://127.0.0.1:1")
        try {
            rule.onNodeWithText("Send logs").performScrollTo().performClick()
            rule.waitUntil(5000) { rule.onAllNodesWithText(s(R.string.network_error)).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            // Restored in finally, so later tests in the class still reach the server.
            System.setProperty("dialer.server", server.url)
        }
    }

    @Test fun ownSoundPlaysInsteadOfTheBundledOneUntilReset() {
        val own = Uri.fromFile(File(ctx.filesDir, "sound_tap")).toString()
        Prefs.setEventSoundUri("tap", own)
        var last: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, sh -> last = sh }
        SoundPlayer.playEvent(ctx, "tap")
        // The player's data source is the own URI, not a bundled sound.
        assertEquals(DataSource.toDataSource(ctx, Uri.parse(own)), last!!.dataSource)

        openMenu(R.string.settings_tab_sounds)
        rule.onNodeWithText(s(R.string.settings_sound_custom_label)).assertExists()
        rule.onNodeWithText(s(R.string.settings_sound_reset)).performClick()
        // Reset removes the stored URI, and with it the custom label.
        assertNull(Prefs.getEventSoundUri("tap"))
        rule.onNodeWithText(s(R.string.settings_sound_custom_label)).assertDoesNotExist()
    }
}
