/*
 * Runs tab 2, opened by "Ukryte", end to end against a StandInServer that serves the whole class.
 * Each test registers a new host with two "call" objects, Gate and Garage, each with an object key
 * on this phone, then seeds keys as the app makes them or creates them through the UI. Checks read
 * the server's key records in host.keys and open their bundle_cipher with the k_guest kept in
 * Prefs, which is what a guest would see. HostService is built directly, and its work off the main
 * thread is awaited with waitFor, which idles the main looper on each poll.
 */
package com.oblelor.dialer.guests

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.oblelor.dialer.MainActivity
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.BleObject
import com.oblelor.dialer.host.HostService
import com.oblelor.dialer.net.Api
import com.oblelor.dialer.store.Crypto
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.store.Vault
import com.oblelor.dialer.stubs.StandInServer
import com.oblelor.dialer.ui.BLE_TTL_LEVELS
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Tab 2 against the stand-in server, with a registered host that has two objects, Gate and Garage. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class GuestsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The server's record for this test's device, holding the keys it has received.
     */
    private lateinit var host: StandInServer.Host
    /**
     * The ids the server gives Gate and Garage change from test to test, so checks use these
     * fields rather than fixed numbers.
     */
    private var gate = 0
    private var garage = 0
    /**
     * Getters read Prefs on every use, so sec returns "wrong" while a test has put that secret in
     * Prefs.
     */
    private val did get() = Prefs.deviceId!!
    private val sec get() = Prefs.deviceSecret!!

    companion object {
        lateinit var server: StandInServer
        @BeforeClass @JvmStatic fun up() { server = StandInServer().start(); System.setProperty("dialer.server", server.url) }
        @AfterClass @JvmStatic fun down() = server.stop()
    }

    @Before fun registerWithTwoObjects() {
        // AppState outlives each test, and openGuestsTab compares hostKeys' size with the
        // server's, so keys left from an earlier test are removed.
        AppState.hostKeys.clear()
        // A fresh registration per test gives a host whose key list starts empty; getValue throws
        // if the server does not know the device.
        val r = Api.registerHost("android-host")
        Prefs.deviceId = r.getString("device_id"); Prefs.deviceSecret = r.getString("device_secret")
        host = server.hosts.getValue(did)
        // Each object's key is created on this phone right away, so any bundle built later can
        // name it.
        gate = Api.numberAdd(did, sec, "+100", "Gate", "call").getInt("id").also { Prefs.getOrCreateObjectKey(it) }
        garage = Api.numberAdd(did, sec, "+200", "Garage", "call").getInt("id").also { Prefs.getOrCreateObjectKey(it) }
    }

    /** A key made as the app makes one: user key and k_guest on this phone, bundle on the server. */
    private fun seedKey(label: String, ids: List<Int>): Int {
        // The user key stays on this phone as plain text, and the k_guest opens the bundle; only
        // the cipher and the user key go to the server.
        val userKey = Prefs.genUserKey()
        val (kGuest, cipher) = Vault.buildGuestBundle(Vault.GuestBundlePayload(ids))
        val id = Api.keyCreate(did, sec, label, ids, false, cipher, userKey).getInt("id")
        // Storing the user key, k_guest and label under the server's id makes the app list the key
        // as one of its own.
        Prefs.saveKeyPlain(id, userKey); Prefs.setKeyGuestKey(id, kGuest); Prefs.setOwnerGuestLabel(id, label)
        return id
    }

    /** Starts the host service (its first sync fills the lists) and opens tab 2. */
    private fun openGuestsTab() {
        // Building the service calls its onCreate directly; its first sync fills the lists without
        // any UI step.
        Robolectric.buildService(HostService::class.java).create()
        // Waits for both objects and for as many keys as the server holds, zero or the one a test
        // seeded.
        waitFor { AppState.hostNumbers.size == 2 && AppState.hostKeys.size == host.keys.size }
        rule.onNodeWithText("Ukryte").performClick()
    }

    /**
     * Turns a JSON array of ints into a list in the same order, e.g. [3,4] into listOf(3, 4), so
     * order counts in the checks.
     */
    private fun ids(a: JSONArray) = (0 until a.length()).map { a.getInt(it) }

    /** The server's bundle of a key, opened with the k_guest stored on this phone. */
    private fun bundle(id: Int): JSONObject =
        Vault.readGuestBundle(Prefs.getKeyGuestKey(id)!!, host.keys.getValue(id).getString("bundle_cipher"))!!

    /** The call editor's switches are React, Confirm, Serve in call and Server webhook. */
    private fun confirmSwitch() = rule.onAllNodes(isToggleable() and hasAnySibling(hasText("Serve in call")))[1]

    /** Waits for the condition, running what other threads post to the main looper meanwhile. */
    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    @Test fun createKeyForOneObjectShowLinkAndQrAndCopy() {
        openGuestsTab()
        rule.onNodeWithText("New key").performClick()
        // A text field is matched by its "Name" label, since hasText also matches a field's label.
        rule.onNode(hasSetTextAction() and hasText("Name")).performTextInput("Anna")
        rule.onNodeWithText("Gate").performClick()
        rule.onNodeWithText("Only in the app").performClick()
        rule.onNodeWithText("Create key").performClick()
        // One server key and a single local key no longer pending means the draft has been swapped
        // for the created key.
        waitFor { host.keys.size == 1 && AppState.hostKeys.singleOrNull()?.pending == false }
        val key = host.keys.values.single()
        val id = key.getInt("id")
        assertEquals("Anna", key.getString("label"))
        assertTrue(key.getBoolean("native_only"))
        assertEquals(listOf(gate), ids(key.getJSONArray("number_ids")))
        assertEquals(listOf(gate), ids(bundle(id).getJSONArray("obj_ids")))
        // The link has the user key and then the base64url k_guest after "#", joined with nothing
        // between them.
        val url = "https://${Prefs.serverHost}/key#${key.getString("user_key")}${Crypto.base64UrlEncode(Prefs.getKeyGuestKey(id)!!)}"
        rule.onNodeWithText("Key as a QR code").assertIsDisplayed()
        rule.onNodeWithText(url).assertIsDisplayed()
        rule.onNodeWithText("Copy link").performClick()
        val cm = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(ClipboardManager::class.java)!!
        assertEquals(url, cm.primaryClip!!.getItemAt(0).text.toString())
        rule.onNodeWithText("Key link copied").assertExists()
        rule.onNodeWithText("Done").performClick()
        rule.onNodeWithText("Anna").assertIsDisplayed()
    }

    @Test fun editObjectsAndLabelPushesTheBundle() {
        val id = seedKey("Anna", listOf(gate))
        openGuestsTab()
        rule.onNodeWithContentDescription("Edit key").performClick()
        // Tapping Garage adds it to the key's objects next to Gate.
        rule.onNodeWithText("Garage").performClick()
        // Turning on Garage's camera should put Garage, and only Garage, in the bundle's streams.
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))[1].performClick()  // Garage's camera
        rule.onNode(hasSetTextAction() and hasText("Name")).performTextReplacement("Anna B")
        rule.onNodeWithText("Save").performClick()
        // The new label on the server is the sign that the save went through; the streams and
        // object checks rely on it.
        waitFor { host.keys.getValue(id).optString("label") == "Anna B" }
        assertEquals(listOf(garage), ids(bundle(id).getJSONArray("streams")))
        assertEquals(listOf(gate, garage), ids(host.keys.getValue(id).getJSONArray("number_ids")))
        assertEquals(listOf(gate, garage), ids(bundle(id).getJSONArray("obj_ids")))
        waitFor { AppState.hostKeys.any { it.label == "Anna B" } }
        rule.onNodeWithText("Anna B").assertIsDisplayed()
        // The list row shows each object's camera flag, N for Gate and Y for Garage.
        rule.onNodeWithText("Camera: $gate=N $garage=Y").assertIsDisplayed()
    }

    @Test fun revokeOnlyAfterConfirmation() {
        val id = seedKey("Anna", listOf(gate))
        openGuestsTab()
        rule.onNodeWithContentDescription("Delete").performClick()
        // Cancelling the confirmation leaves the key on the server and in the list.
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Anna").assertIsDisplayed()
        assertTrue(id in host.keys)
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.onNodeWithText("Revoke the key?").assertIsDisplayed()
        // This "Delete" is the dialog's text button, not the row's icon, which is matched by its
        // content description.
        rule.onNodeWithText("Delete").performClick()
        // Revoking removes the key on the server and its plain user key on this phone.
        waitFor { host.keys.isEmpty() && Prefs.getKeyPlain(id) == null }
        rule.onNodeWithText("Anna").assertDoesNotExist()
        assertTrue(AppState.hostKeys.isEmpty())
    }

    @Test fun cloneKey() {
        val id = seedKey("Anna", listOf(gate, garage))
        // The welcome is set before cloning, so the clone's new bundle must carry it.
        Prefs.setKeyWelcome(id, "Hi")
        openGuestsTab()
        rule.onNodeWithContentDescription("Clone key").performClick()
        waitFor { host.keys.size == 2 && AppState.hostKeys.size == 2 }
        // The clone is taken as the last key the server holds.
        val clone = host.keys.values.last()
        val cid = clone.getInt("id")
        // The clone gets the source's label with the suffix shown here.
        assertEquals("Anna (копия)", clone.getString("label"))
        assertEquals(listOf(gate, garage), ids(clone.getJSONArray("number_ids")))
        assertEquals("Hi", bundle(cid).getString("welcome"))
        // The clone has its own user key, saved on this phone under its new id.
        assertEquals(clone.getString("user_key"), Prefs.getKeyPlain(cid))
        rule.onNodeWithText("Anna (копия)").assertIsDisplayed()
        rule.onNodeWithText("Key cloned").assertExists()
    }

    @Test fun callReactionUrlModeAndBleTtlOfAKeysObject() {
        val bleId = 900
        // A BLE object with id 900, shared to the key below, so the token-lifetime sheet lists it.
        Prefs.updateBleObject(BleObject(bleId, "Lock", ByteArray(32), 7))
        val id = seedKey("Anna", listOf(gate))
        Prefs.setBleSharedToKey(id, bleId, true)
        openGuestsTab()
        rule.onNodeWithContentDescription("Call reaction").performClick()
        // Confirm starts off; one tap stores "confirm" for this key and Gate at once, with no save
        // step.
        confirmSwitch().assertIsOff().performClick()
        assertEquals("confirm", Prefs.getKeyNumberCallReact(id, gate))
        Espresso.pressBack()
        rule.onNodeWithContentDescription("Call reaction").performClick()
        // Reopening the sheet shows the stored value.
        confirmSwitch().assertIsOn()
        Espresso.pressBack()

        rule.onNodeWithContentDescription("Link mode").performClick()
        rule.onNodeWithText("view").performClick()
        assertEquals("view", Prefs.getKeyNumberUrlMode(id, gate))
        Espresso.pressBack()
        rule.onNodeWithContentDescription("Link mode").performClick()
        // The radio button inside the "view" row is the one selected when the sheet reopens.
        rule.onNode(isSelectable() and hasParent(hasText("view"))).assertIsSelected()
        Espresso.pressBack()

        rule.onNodeWithContentDescription("Token lifetime").performClick()
        // Before the slider moves, the sheet shows 1 d for Lock.
        rule.onNodeWithText("Lock: 1 d").assertIsDisplayed()
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
        assertEquals(BLE_TTL_LEVELS[3], Prefs.getBleTokenTtl(id, bleId))
        rule.onNodeWithText("Lock: 7 d").assertIsDisplayed()
    }

    /** Settings made from the new-key sheet go on a draft key, which the create button turns into the key itself. */
    @Test fun draftKeyCarriesItsSettingsToTheServerId() {
        openGuestsTab()
        rule.onNodeWithText("New key").performClick()
        // Opening Call reaction from the new-key sheet creates the draft that AppState lists.
        rule.onAllNodesWithContentDescription("Call reaction")[0].performClick()
        val draft = AppState.hostKeys.single()
        assertTrue(draft.pending && draft.id < 0)
        // Even an explicit sync of pending keys leaves the draft on this phone.
        runBlocking { HostService.instance!!.syncPendingHostKeys() }
        assertTrue("a draft stays on the phone", host.keys.isEmpty())
        // This setting is made while the key still has only its negative draft id.
        confirmSwitch().performClick()
        Espresso.pressBack()
        rule.onNodeWithText("Gate").performClick()
        rule.onNodeWithText("Create key").performClick()
        waitFor { host.keys.size == 1 && AppState.hostKeys.singleOrNull()?.pending == false }
        val key = host.keys.values.single()
        val id = key.getInt("id")
        // The created key keeps the draft's user key and, with no name typed, gets the label
        // "Guest".
        assertEquals(draft.userKey, key.getString("user_key"))
        assertEquals("Guest", key.getString("label"))
        // The draft's reaction setting is now stored under the server's id.
        assertEquals("confirm", Prefs.getKeyNumberCallReact(id, gate))
        assertEquals(listOf(gate), ids(bundle(id).getJSONArray("obj_ids")))
        assertTrue(Prefs.getPendingHostKeys().isEmpty())
        // Once the draft has been created on the server, it leaves no pending entry and no user
        // key under its old id.
        assertNull(Prefs.getKeyPlain(draft.id))
    }

    /** The message is the key's welcome text: it goes up in the bundle and with the system share. */
    @Test fun messageAndSystemShareCarryTheWelcome() {
        val id = seedKey("Anna", listOf(gate))
        openGuestsTab()
        rule.onNodeWithContentDescription("Message").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Door code 42")
        rule.onNodeWithText("Send").performClick()
        // The safe-call on the bundle lets the wait go on while it does not open yet.
        waitFor { Vault.readGuestBundle(Prefs.getKeyGuestKey(id)!!, host.keys.getValue(id).getString("bundle_cipher"))?.optString("welcome") == "Door code 42" }
        assertEquals(listOf(gate), ids(bundle(id).getJSONArray("obj_ids")))
        rule.onNodeWithContentDescription("Share the key").performClick()
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        // The share goes through a chooser whose EXTRA_INTENT holds the send intent.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val url = "https://${Prefs.serverHost}/key#${Prefs.getKeyPlain(id)}${Crypto.base64UrlEncode(Prefs.getKeyGuestKey(id)!!)}"
        // The shared text is the welcome, a blank line and the key link.
        assertEquals("Door code 42\n\n$url", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    /** A refusal by the server shows the network error; a failed edit keeps its sheet open and changes nothing locally, a failed switch goes back. */
    @Test fun serverRefusalsShowTheNetworkError() {
        val id = seedKey("Anna", listOf(gate))
        openGuestsTab()
        fun networkError() {
            // Waits for the snack to show and then to go, so an old snack cannot satisfy the next
            // wait.
            waitFor { rule.onAllNodes(hasText("Network error")).fetchSemanticsNodes().isNotEmpty() }
            waitFor { rule.onAllNodes(hasText("Network error")).fetchSemanticsNodes().isEmpty() }
        }
        // Keeps the real secret; with "wrong" in Prefs the server refuses every request.
        val secret = sec
        Prefs.deviceSecret = "wrong"
        rule.onNodeWithContentDescription("Clone key").performClick()
        networkError()
        // The refused clone leaves the server with one key.
        assertEquals(1, host.keys.size)
        rule.onNodeWithContentDescription("Call reaction").performClick()
        // Index 3 is Server webhook, last of the four switches; the OK confirms turning it on.
        val serverWebhook = rule.onAllNodes(isToggleable() and hasAnySibling(hasText("Server webhook")))[3]
        serverWebhook.performClick()
        rule.onNodeWithText("OK").performClick()
        networkError()
        // After the refusal the switch goes back off.
        serverWebhook.assertIsOff()
        Espresso.pressBack()
        Prefs.deviceSecret = secret
        // With the real secret back, the key is revoked on the server directly, so the edit below
        // is refused for a key the server no longer holds.
        Api.keyRevoke(did, sec, id)
        rule.onNodeWithContentDescription("Edit key").performClick()
        rule.onNode(hasSetTextAction() and hasText("Name")).performTextReplacement("Anna B")
        rule.onNodeWithText("Save").performClick()
        networkError()
        // The edit sheet stays open after the refusal, and the local label is still the old one.
        rule.onNodeWithText("Save").assertIsDisplayed()
        assertEquals("Anna", Prefs.getOwnerGuestLabel(id))
    }
}
