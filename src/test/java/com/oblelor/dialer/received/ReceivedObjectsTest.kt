/*
 * Drives the app's received-key screens end to end under Robolectric. A Compose rule opens
 * MainActivity, and each test seeds Prefs either directly or through Api calls against a
 * StandInServer that the whole class shares. Tests that need the app's own sync start HostService
 * through StartApp.startRequestedServices, then poll with waitUntil while idling the main looper.
 * Assertions check the screen's texts, the stored Prefs state and AppState.computeActions. Action
 * keys take the form g<localId>n<objectId> for numbers and gb<localId>b<objectId> for locks.
 */
package com.oblelor.dialer.received

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.oblelor.dialer.MainActivity
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.GuestBleObject
import com.oblelor.dialer.data.GuestNumberInfo
import com.oblelor.dialer.host.HostService
import com.oblelor.dialer.net.Api
import com.oblelor.dialer.store.Crypto
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.store.Vault
import com.oblelor.dialer.stubs.StandInServer
import com.oblelor.dialer.stubs.StartApp
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * The fixed 320x800 dp screen gives every run the same layout, which the positional clickNew
 * indexes and the pixel distance of the drag both rely on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp")
class ReceivedObjectsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        lateinit var server: StandInServer

        @BeforeClass @JvmStatic fun up() {
            server = StandInServer().start()
            System.setProperty("dialer.server", server.url)
        }

        @AfterClass @JvmStatic fun down() = server.stop()
    }

    /** AppState outlives the test's App: start from this test's (empty) Prefs. */
    @Before fun reset() = AppState.reload()

    /**
     * Takes a snapshot of every node that currently has a click action; clickNew diffs two such
     * snapshots by semantics id.
     */
    private fun clickables(): List<SemanticsNode> = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()

    /** Clicks the i-th clickable node that was not there before (icon buttons without a label). */
    private fun clickNew(before: List<SemanticsNode>, i: Int) {
        val old = before.map { it.id }.toSet()
        // i counts only nodes added since the before snapshot, in fetch order; if fewer than i+1
        // are new, the index throws and the test fails.
        val id = clickables().filter { it.id !in old }[i].id
        // Matching by id rather than by text reaches icon buttons that have no label, and
        // performScrollTo brings the node on screen before the click.
        rule.onNode(SemanticsMatcher("node $id") { it.id == id }).performScrollTo().performClick()
    }

    /** A received key with one object, as the service's sync leaves it; tab 1 opened. */
    private fun seedReceived(more: (Int) -> Unit = {}): Int {
        // Every override and action key used later is built from the localId that Prefs assigns
        // here.
        val g = Prefs.addGuestKey("A".repeat(32), null)
        Prefs.updateGuestLabel(g.localId, "Anna")
        Prefs.saveIncomingNumbers(g.localId, listOf(GuestNumberInfo(7, "Gate")))
        // more runs after the single Gate object is saved, so a callback that saves incoming
        // numbers replaces that list, as dragReceivedRow does with ids 7 and 8.
        more(g.localId)
        // Reload picks up everything written above before the Osobiste tab is opened to show the
        // received rows.
        AppState.reload()
        rule.onNodeWithText("Osobiste").performClick()
        return g.localId
    }

    // An empty or malformed paste shows the invalid-key message and adds nothing.
    @Test fun pasteOfNoKeyIsInvalid() {
        rule.onNodeWithText("Add a key").performClick()
        // This first Add is pressed with the field still empty.
        rule.onNodeWithText("Add").performClick()
        rule.onNodeWithText("This is not a valid key").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("https://app-host.example/key#not-a-key\n")
        // The typed text ends in a newline, but the field is asserted to show it without one.
        rule.onNodeWithText("https://app-host.example/key#not-a-key").assertExists()
        rule.onNodeWithText("Add").performClick()
        rule.onNodeWithText("This is not a valid key").assertExists()
        rule.onNodeWithText("Key link").assertExists()
        assertTrue(Prefs.guestKeys.isEmpty())
    }

    // A key made by Vault's bundle code on the stand-in opens: its objects become received rows and cards.
    @Test fun keyFromTheOwnersServerOpens() {
        val reg = Api.registerHost("owner")
        val did = reg.getString("device_id"); val sec = reg.getString("device_secret")
        // The number is created with empty fields, and its label and phone only arrive in the
        // data_cipher written next, so Front gate can appear only by decrypting it.
        val id = Api.numberAdd(did, sec, "", "", "call").getInt("id")
        Api.numberUpdate(did, sec, id, JSONObject().put("data_cipher",
            Vault.buildDataCipher(id, mapOf("label" to "Front gate", "phone" to "+100200", "snap_on" to 1, "snap_url" to "https://cam.example/{token}.jpg"))))
        // 77 is the same owner key id passed as ownerKeyIdForTemplates to the bundle below.
        Prefs.setAllowGuestStream(77, id, true)
        val (kg, cipher) = Vault.buildGuestBundle(Vault.GuestBundlePayload(listOf(id), "Welcome!", ownerKeyIdForTemplates = 77))
        val userKey = Api.keyCreate(did, sec, "for Anna", listOf(id), bundle = cipher, userKey = Prefs.genUserKey()).getString("user_key")
        // The guest entry holds the server's user_key together with the bundle key kg,
        // base64url-encoded.
        val g = Prefs.addGuestKey(userKey, Crypto.base64UrlEncode(kg))
        AppState.reload()
        // Uses the running HostService if there is one; otherwise creates it from the start
        // intents the app requested.
        HostService.instance?.syncHostData() ?: StartApp.startRequestedServices()
        // Each poll idles the main looper so that posted sync results reach AppState. The wait
        // ends once a guest number reads Front gate, or fails after 10 s.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); AppState.guests.any { it.numbers.any { n -> n.label == "Front gate" } } }
        assertEquals("Welcome!", Prefs.getIncomingWelcome(g.localId))
        // The {token} placeholder in the snapshot URL is stored unchanged.
        assertEquals("https://cam.example/{token}.jpg", Prefs.getIncomingSnapshot(g.localId, id)!!.url)
        assertTrue(AppState.computeActions().any { it.key == "g${g.localId}n$id" && it.originalLabel == "Front gate" })
        rule.onNodeWithText("Biznes").assertExists()
        rule.onNodeWithText("Osobiste").performClick()
        rule.onNodeWithText("Front gate").assertExists()
    }

    // A message the owner sends after the key was added pops up at the next sync, once.
    @Test fun ownersNewMessagePopsUpOnce() {
        val reg = Api.registerHost("owner")
        val did = reg.getString("device_id"); val sec = reg.getString("device_secret")
        val kg = Crypto.generateKey()
        // Every bundle uses the same kg override, so the key stored below can still decrypt the
        // edited bundle.
        fun bundle(text: String) = Vault.buildGuestBundle(Vault.GuestBundlePayload(emptyList(), text, kGuestOverride = kg)).second
        val key = Api.keyCreate(did, sec, "for Anna", emptyList(), bundle = bundle("Welcome!"), userKey = Prefs.genUserKey())
        // Stored as a paste leaves it: the welcome was shown then.
        val g = Prefs.addGuestKey(key.getString("user_key"), Crypto.base64UrlEncode(kg))
        // Marking the welcome as already shown leaves only the edited text as new at sync.
        Prefs.setIncomingWelcome(g.localId, "Welcome!")
        Api.keyEdit(did, sec, key.getInt("id"), emptyList(), bundle = bundle("Gate code 1234"))
        fun sync() {
            // Resetting the flag first makes the wait see this sync finish, not an earlier one.
            AppState.initialSyncDone.value = false
            HostService.instance?.syncHostData() ?: StartApp.startRequestedServices()
            rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); AppState.initialSyncDone.value }
        }
        sync()
        rule.onNodeWithText("Gate code 1234").assertExists()
        rule.onNodeWithText("OK").performClick()
        sync()
        // The second sync finds the same message already acknowledged, so nothing is pending.
        assertNull(AppState.incomingMessage.value)
    }

    // Renaming and hiding a received object change its card.
    @Test fun renameAndHideReceivedObject() {
        val lid = seedReceived()
        // The snapshot is taken before the row is opened, so indexes 0 and 2 in clickNew both
        // count from the row's closed state.
        val before = clickables()
        rule.onNodeWithText("Gate").performClick()
        clickNew(before, 0)
        rule.onNode(hasSetTextAction()).performTextReplacement("Back door")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Back door").assertExists()
        assertEquals("Back door", Prefs.getOverride("g${lid}n7").first)
        // The third node that is new since the snapshot leads to the Delete confirmation.
        clickNew(before, 2)
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Key removed").assertExists()
        rule.onNodeWithText("Back door").assertDoesNotExist()
        assertTrue(Prefs.isIncomingObjectHidden(lid, 7))
        assertFalse(AppState.computeActions().any { it.key == "g${lid}n7" })
        // Hiding the object also clears its rename override.
        assertEquals(null, Prefs.getOverride("g${lid}n7").first)
    }

    // Dragging a received row moves its card too, and only within the slots of that key's objects.
    @Test fun dragReceivedRow() {
        // The received entries sit in slots 1 and 3, around h1 and x; the g1 prefix presumes the
        // seeded key gets localId 1.
        Prefs.actionOrder = listOf("h1", "g1n7", "x", "g1n8")
        val lid = seedReceived { Prefs.saveIncomingNumbers(it, listOf(GuestNumberInfo(7, "Gate"), GuestNumberInfo(8, "Door"))) }
        // Handle 1 is the second received row, Door (id 8); ten moves of -30 px drag it 300 px up,
        // past Gate.
        rule.onAllNodesWithContentDescription("Drag to reorder")[1].performTouchInput {
            down(center); repeat(10) { moveBy(Offset(0f, -30f)) }; up()
        }
        rule.waitForIdle()
        // Only the two received slots swap: h1 and x keep positions 0 and 2.
        assertEquals(listOf("h1", "g${lid}n8", "x", "g${lid}n7"), Prefs.actionOrder)
        // computeActions lists just the two objects, in their new order; h1 and x yield no actions
        // here.
        assertEquals(listOf("g${lid}n8", "g${lid}n7"), AppState.computeActions().map { it.key })
    }

    // A scan where Google's scanner can't answer: its failure path reports it and the paste stays.
    @Test fun scanFailureKeepsPaste() {
        // What Android does at the app's start: its declared providers (ML Kit's init) are created.
        rule.activity.contentResolver.acquireContentProviderClient("com.oblelor.dialer.mlkitinitprovider")!!.close()
        rule.onNodeWithText("Add a key").performClick()
        rule.onNodeWithText("Scan a QR code").performClick()
        // screenTexts reads the semantics of every Compose root under the activity's window. The
        // wait ends on the first text starting with "Scan failed: " or fails after 10 s.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); StartApp.screenTexts(rule.activity).any { it.startsWith("Scan failed: ") } }
        rule.onNodeWithText("Key link").assertExists()
        // The failed scan stored no key.
        assertTrue(Prefs.guestKeys.isEmpty())
    }

    // A received lock is renamed like an object; removing the key forgets it, its objects and their cards; cancel keeps it.
    @Test fun renameLockAndRemoveReceivedKey() {
        // The lock is saved alongside the default Gate number, so removing the key can be checked
        // against both kinds of row.
        val lid = seedReceived { Prefs.saveIncomingBleObjects(it, listOf(GuestBleObject(it, 3, 9, "Garage", -70, ByteArray(16), ByteArray(16), ByteArray(16), 0))) }
        val before = clickables()
        rule.onNodeWithText("Garage").performClick()
        clickNew(before, 0)
        // The name is typed with spaces around it, but it is shown and stored trimmed.
        rule.onNode(hasSetTextAction()).performTextReplacement(" Shed ")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Shed").assertExists()
        assertEquals("Shed", Prefs.getOverride("gb${lid}b3").first)
        rule.onNodeWithContentDescription("Remove this key?").performClick()
        // Cancel is checked by the Gate number row still being on screen.
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Gate").assertExists()
        rule.onNodeWithContentDescription("Remove this key?").performClick()
        rule.onNodeWithText("Remove").performClick()
        rule.onNodeWithText("Key removed").assertExists()
        rule.onNodeWithText("Gate").assertDoesNotExist()
        rule.onNodeWithText("Shed").assertDoesNotExist()
        assertTrue(Prefs.guestKeys.isEmpty())
        // Removing the key also clears its stored numbers and locks, not only the key entry.
        assertTrue(Prefs.getIncomingNumbers(lid).isEmpty() && Prefs.getIncomingBleObjects(lid).isEmpty())
        assertTrue(AppState.computeActions().isEmpty())
    }
}
