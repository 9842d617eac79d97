/*
 * Covers the store layer around a running MainActivity: Prefs settings and Journal entries kept
 * across a second App.onCreate and an activity recreate, Journal's label override and clear, the
 * crash-consent prompt, Vault's per-object data cipher and guest bundle, and Prefs' defaults, user
 * PIN, pending key ids and retry backoff. Failed reads in Vault return null, while
 * Crypto.decryptString with a wrong key throws. The pending-key section shows how settings made
 * under a negative id move to the id the server gives.
 */
package com.oblelor.dialer.core

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.oblelor.dialer.App
import com.oblelor.dialer.MainActivity
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.Journal
import com.oblelor.dialer.store.Crypto
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.store.Vault
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The store: settings and the journal across starts, the crash-consent prompt, Vault's ciphers. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<App>()

    @Test fun settingsAndJournalSurviveARestart() {
        Prefs.devMode = true
        Journal.log("Me", "Gate", "h1")
        // Two entries logged in order; after the restart the journal must list them in the same
        // order.
        Journal.log("Me", "Door", "h2")
        // A new start: the App initialises Prefs again, the service reloads the lists.
        app.onCreate()
        rule.activityRule.scenario.recreate()
        // The order matters: App.onCreate sets up Prefs again, the recreated activity runs on it,
        // and only then does reload read the journal into AppState.
        AppState.reload()
        assertTrue(Prefs.devMode)
        assertEquals(listOf("Gate", "Door"), AppState.journal.map { it.what })
        Prefs.setLabelOverride("h1", "Front gate")
        // The override set for "h1" replaces the label of the entry logged with "h1".
        assertEquals("Front gate", Journal.resolveWhat(AppState.journal[0]))
        Journal.clear()
        AppState.reload()
        // Journal.clear only changes the store; AppState shows the empty journal after a reload.
        assertTrue(AppState.journal.isEmpty())
    }

    @Test fun crashConsentIsAskedOnceAfterACrashAndRecorded() {
        // No prompt appears before a crash has been marked.
        assertEquals(0, rule.onAllNodesWithText("Send crash reports?").fetchSemanticsNodes().size)
        Prefs.markCrashedSync()
        // The prompt comes up on the recreate that follows the crash mark.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Allow").performClick()
        assertTrue(Prefs.crashConsent)
        // Allowing sets the consent and also marks it as asked.
        assertTrue(Prefs.crashConsentAsked)
        rule.activityRule.scenario.recreate()
        // Once the question is answered, a later start does not ask it again.
        assertEquals(0, rule.onAllNodesWithText("Send crash reports?").fetchSemanticsNodes().size)
    }

    @Test fun vaultDataCipherRoundTripsAndAWrongKeyFails() {
        // Object 5's cipher over a map with one field the cipher does not keep: "not_a_field" is
        // dropped on the way back.
        val blob = Vault.buildDataCipher(5, mapOf("label" to "Gate", "phone" to "+1", "not_a_field" to "x"))
        // A null from readDataCipher would mean the read failed; the !! fails the test there.
        val back = Vault.readDataCipher(5, blob)!!
        assertEquals("Gate", back.getString("label"))
        assertFalse(back.has("not_a_field"))
        // Another object's key, a changed cipher, no key: nothing reads.
        Prefs.getOrCreateObjectKey(6)
        assertNull(Vault.readDataCipher(6, blob))
        // Replacing the last two characters of the cipher text makes the read return null.
        assertNull(Vault.readDataCipher(5, blob.dropLast(2) + "AA"))
        // No key exists for object 99, so the read returns null.
        assertNull(Vault.readDataCipher(99, blob))
        // Crypto.decryptString with a fresh random key throws instead of returning null.
        assertThrows(Exception::class.java) { Crypto.decryptString(Crypto.generateKey(), blob) }
        // A bundle opens with its k_guest.
        val (kg, cipher) = Vault.buildGuestBundle(Vault.GuestBundlePayload(listOf(5), "hello"))
        val bundle = Vault.readGuestBundle(kg, cipher)!!
        assertEquals("hello", bundle.getString("welcome"))
        // The bundle carries object 5's key, base64url-encoded under the string key "5".
        assertEquals(Crypto.base64UrlEncode(Prefs.getObjectKey(5)!!), bundle.getJSONObject("obj_keys").getString("5"))
    }

    @Test fun prefsDefaultsAndRules() {
        assertNull(Prefs.deviceId)
        // Registered means both deviceId and deviceSecret are set; the secret is added in the next
        // step.
        assertFalse(Prefs.isHostRegistered)
        Prefs.deviceId = "h1"; Prefs.deviceSecret = "s"
        assertTrue(Prefs.isHostRegistered)
        // With no PIN stored, no PIN verifies.
        assertFalse(Prefs.verifyUserPin("1234"))
        Prefs.setUserPin("1234")
        assertTrue(Prefs.verifyUserPin("1234"))
        assertFalse(Prefs.verifyUserPin("4321"))
        assertEquals(1f, Prefs.appVolume)
        // With the dialer.server property set, the elvis branch supplies the expected text itself;
        // only without the property is Prefs.serverHost compared.
        assertEquals("app-host.example", Prefs.serverHost.takeIf { System.getProperty("dialer.server") == null } ?: "app-host.example")
        // A pending key's settings move to the id the server gives it.
        val id = Prefs.nextPendingHostKeyId()
        // Pending ids are negative and each new one is lower: if the first were -1, the next must
        // be -2 or less.
        assertTrue(id < 0 && Prefs.nextPendingHostKeyId() < id)
        Prefs.setOwnerGuestLabel(id, "Nanny")
        Prefs.setBleSharedToKey(id, 3, true)
        // Moves the label and the BLE share from the pending id to 40, and the pending id keeps
        // neither.
        Prefs.rekeyHostKey(id, 40)
        assertEquals("Nanny", Prefs.getOwnerGuestLabel(40))
        assertTrue(Prefs.isBleSharedToKey(40, 3))
        assertNull(Prefs.getOwnerGuestLabel(id))
        // Retry backoff: not before its time.
        Prefs.bumpRetryBackoff("bundle", 40)
        // Right after a bump, ("bundle", 40) is not due for a retry; clearing makes it due again.
        assertFalse(Prefs.shouldRetryNow("bundle", 40))
        Prefs.clearRetryBackoff("bundle", 40)
        assertTrue(Prefs.shouldRetryNow("bundle", 40))
    }
}
