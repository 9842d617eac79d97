package com.oblelor.dialer.core

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.oblelor.dialer.App
import com.oblelor.dialer.MainActivity
import com.oblelor.dialer.autoUploadLog
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.net.Api
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.stubs.StandInServer
import java.io.File
import java.io.IOException
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Crash upload, forced update and the API's error paths, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    /**
     * Launches MainActivity for each test.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<App>()

    companion object {
        lateinit var server: StandInServer

        // Before the App starts: its start asks the server for the version.
        @BeforeClass @JvmStatic fun up() {
            server = StandInServer(currentVersion = "2.0", minVersion = "2.0", downloadUrl = "https://app-host.example/get").start()
            System.setProperty("dialer.server", server.url)
        }

        @AfterClass @JvmStatic fun down() {
            server.stop()
            // Clearing the property keeps later test classes from reaching this stopped server.
            System.clearProperty("dialer.server")
        }
    }

    /** Runs the start's upload and waits for its thread. */
    private fun upload() {
        // Collects the threads that exist before the upload, so the threads it starts can be found
        // and joined for up to 5 s each.
        val before = Thread.getAllStackTraces().keys
        autoUploadLog(app)
        (Thread.getAllStackTraces().keys - before).forEach { it.join(5000) }
    }

    @Test fun crashLogGoesUpWithConsentOnceADayAndIsAlwaysDeleted() {
        val crash = File(app.filesDir, "crash.log")
        crash.writeText("=== 2026-01-01 10:00:00 ===\nboom\n")
        upload()
        // Without consent the crash log is still deleted, but nothing is sent.
        assertFalse(crash.exists())
        assertEquals(0, server.crashReports.size)

        Prefs.crashConsent = true
        crash.writeText("=== 2026-01-02 11:00:00 ===\nboom\n")
        upload()
        assertEquals("auto-crash", server.crashReports.single().getString("kind"))
        // The same crash (timestamps aside) again within 24 h: not sent again.
        crash.writeText("=== 2026-01-03 12:00:00 ===\nboom\n")
        upload()
        assertEquals(1, server.crashReports.size)
        assertFalse(crash.exists())

        // host.log is sent only in dev mode, and after sending it is truncated to empty.
        File(app.filesDir, "host.log").writeText("host line\n")
        upload()
        assertEquals(1, server.crashReports.size)
        Prefs.devMode = true
        upload()
        assertEquals("auto-hostlog", server.crashReports.last().getString("kind"))
        assertEquals("", File(app.filesDir, "host.log").readText())
        // The server is shared by the whole class, so its reports are cleared for the tests after
        // this one.
        server.crashReports.clear()
    }

    @Test fun versionBelowTheMinimumShowsTheForcedUpdate() {
        // Waits up to 5 s for the version check that the App's start runs.
        rule.waitUntil(5000) { AppState.forceUpdate.value != null }
        rule.onNodeWithText("Update to 2.0").performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://app-host.example/get", open.dataString)
        rule.onNodeWithText("Close").performClick()
        assertNull(AppState.forceUpdate.value)
        assertEquals(0, rule.onAllNodesWithText("Update required").fetchSemanticsNodes().size)
    }

    @Test fun apiErrorPaths() {
        val reg = Api.registerHost("android-host")
        val did = reg.getString("device_id")
        val sec = reg.getString("device_secret")
        repeat(10) { Api.numberAdd(did, sec, "+1", "n$it", "call") }
        // The eleventh add returns an error body with the limit of 10 instead of throwing.
        val over = Api.numberAdd(did, sec, "+1", "eleventh", "call")
        assertEquals("limit_reached", over.getString("error"))
        assertEquals(10, over.getInt("limit"))
        assertThrows(IOException::class.java) { Api.hostData(did, "wrong") }
        // A server started and stopped at once gives an address with nothing listening, so the
        // version check throws IOException; the finally block restores the shared server's
        // address.
        System.setProperty("dialer.server", StandInServer().start().also { it.stop() }.url)
        try {
            assertThrows(IOException::class.java) { Api.versionCheck("1.0") }
        } finally {
            System.setProperty("dialer.server", server.url)
        }
    }
}
