/*
 * Drives tab 1, the user's own objects, against StandInServer with HostService running. Objects
 * are created either through the add dialog or on the server followed by a HostService sync, and
 * each test then checks the same change in three places: the server's host record, the local Prefs
 * and AppState lists, and the cards or widget that tab 0 would show. Work on other threads is
 * awaited by a loop that idles the main looper and Compose and gives up after 20 s. It covers the
 * 10-object limit both where the server refuses it and where the app refuses it before asking the
 * server.
 */
package com.oblelor.dialer.objects

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.oblelor.dialer.MainActivity
import com.oblelor.dialer.R
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.BleObject
import com.oblelor.dialer.host.HostService
import com.oblelor.dialer.net.Api
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.store.Vault
import com.oblelor.dialer.stubs.StandInServer
import com.oblelor.dialer.widget.KeyWidgetProvider
import org.junit.After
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
import org.robolectric.android.controller.ServiceController

/** Tab 1, own objects: add, edit, delete, rename/avatar and the rows, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
// A tall phone; wider windows keep an AlertDialog holding a text field from idling under Robolectric.
@Config(qualifiers = "w320dp-h800dp")
class ObjectsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Created fresh before each test and destroyed after it. While it runs, seed can reach
     * HostService.instance.
     */
    private lateinit var service: ServiceController<HostService>

    companion object {
        lateinit var server: StandInServer
        @BeforeClass @JvmStatic fun up() { server = StandInServer().start(); System.setProperty("dialer.server", server.url) }
        @AfterClass @JvmStatic fun down() = server.stop()
    }

    @Before fun start() {
        // Cleared before each test, so a limit message left by an earlier test cannot show.
        AppState.limitReachedMsg.value = null
        service = Robolectric.buildService(HostService::class.java).create()  // AppState from the fresh Prefs
        click("Osobiste")  // the user's pick keeps tab 1 when tab 0 appears
    }

    @After fun stop() { service.destroy() }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Scrolls first, because the Save button can sit below the fold of a long edit form.
     */
    private fun save() = rule.onNodeWithText("Save").performScrollTo().performClick()
    /**
     * Finds the editable node whose text includes the label, and replaces its whole content.
     */
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    /** Waits for work of other threads that ends on the main looper. */
    private fun await(what: () -> Boolean) {
        // 20 s of wall-clock time, because server calls run on other threads outside Robolectric's
        // clock.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // Both idles are needed: one delivers results posted to the main looper, the other
            // lets Compose redraw them before the check.
            shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle()
            if (what()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            // The sleep gives other threads time to finish between rounds.
            Thread.sleep(50)
        }
    }
    /**
     * getValue throws if this app has not registered as a host on the server yet.
     */
    private fun host() = server.hosts.getValue(Prefs.deviceId!!)
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /** Tab 0's cards: action key to the label shown (the override, else the object's own). */
    private fun cards() = AppState.computeActions().associate { it.key to (Prefs.getOverride(it.key).first ?: it.originalLabel) }

    /** A number the server already holds, synced into the app as HostService does. */
    private fun seed(label: String, type: String = "call", phone: String = "", mode: String? = null, url: String? = null): Int {
        // Registers on first use only, so several seeds share one host.
        if (!Prefs.isHostRegistered) Api.registerHost("test").let {
            Prefs.deviceId = it.getString("device_id"); Prefs.deviceSecret = it.getString("device_secret")
        }
        // Positional arguments are phone, label, type, url, then null, then the webhook mode.
        val id = Api.numberAdd(Prefs.deviceId!!, Prefs.deviceSecret!!, phone, label, type, url, null, mode).getInt("id")
        // Pulls the server's numbers into Prefs and AppState, the same way the service does.
        HostService.instance!!.syncHostData()
        await { AppState.hostNumbers.any { it.id == id } }
        return id
    }

    private fun addObject(type: String, name: String, fill: () -> Unit) {
        // Fills the add dialog and waits until the object appears locally under its name.
        click("Add object"); click(type); type("Name", name); fill(); click("Add")
        await { AppState.hostNumbers.any { it.label == name } }
    }

    private fun openRow(label: String) = click(label)

    @Test fun addNumberWebhookAndClaimedDevice_thenLimit() {
        server.addClaimableDevice("ABC123")
        click("Add object")
        type("Name", "Front gate")
        // A name alone leaves Add disabled.
        rule.onNodeWithText("Add").assertIsNotEnabled()
        type("Phone number", " \r\n")   // the sanitizer leaves an empty phone: still refused
        rule.onNodeWithText("Add").assertIsNotEnabled()
        type("Phone number", "+100200300")
        // The first successful add also registers the host, which the next line checks.
        rule.onNodeWithText("Add").assertIsEnabled().performClick()
        await { AppState.hostNumbers.any { it.label == "Front gate" } }
        assertTrue(Prefs.isHostRegistered && AppState.hostRegistered.value)
        addObject("Webhook", "Garage") { click("From the server"); type("Webhook URL", "https://hooks.example/garage") }
        // A lowercase code claims the device the server holds as "ABC123", so the comparison
        // ignores case.
        addObject("Device", "Boiler") { click("Claim a device by its code"); type("Claim code", "abc123") }

        val numbers = host().numbers.values.associateBy { it.getString("label") }
        assertEquals("+100200300", numbers.getValue("Front gate").getString("phone"))
        assertEquals("server", numbers.getValue("Garage").getString("webhook_mode"))
        assertEquals("https://hooks.example/garage", numbers.getValue("Garage").getString("webhook_url"))
        // The claimed device is linked to the number through linked_device_id.
        assertTrue(numbers.getValue("Boiler").getInt("linked_device_id") in host().devices)
        for (n in listOf("Front gate", "Garage", "Boiler")) { assertTrue(shown(n)); assertTrue(n in cards().values) }
        assertEquals(3, Prefs.getHostNumbers().size)
        // The "Biznes" tab appears once own objects exist.
        rule.onNodeWithText("Biznes").assertExists()

        // Seven more records are added straight on the server, so it holds 10 while the app knows
        // only 3. The refusal below therefore comes from the server.
        repeat(7) { Api.numberAdd(Prefs.deviceId!!, Prefs.deviceSecret!!, "", "n$it", "webhook") }
        click("Add object"); type("Name", "Eleventh"); type("Phone number", "123"); click("Add")
        await { shown("Your account holds up to 10 objects") }
        // The eleventh object never reaches the server.
        assertEquals(10, host().numbers.size)
    }

    @Test fun editNameAndWebhookReachServerCardAndWidget() {
        val id = seed("Old hook", "webhook", mode = "server", url = "https://hooks.example/old")
        // A placed widget bound to the object follows the rename.
        val mgr = AppWidgetManager.getInstance(rule.activity)
        val widget = shadowOf(mgr).createWidget(KeyWidgetProvider::class.java, R.layout.widget_key)
        // Binds the widget to the seeded number's key.
        Prefs.setWidgetBinding(widget, "h$id")
        openRow("Old hook")
        rule.onNodeWithContentDescription("Edit").performClick()
        type("Name", "New hook")
        type("Webhook URL", "https://hooks.example/new")
        save()
        // The webhook URL is a plain field of the server record.
        await { host().numbers.getValue(id).optString("webhook_url") == "https://hooks.example/new" }
        // The label is not stored in plain form: it is read back from the record's data_cipher
        // through Vault.readDataCipher.
        assertEquals("New hook", Vault.readDataCipher(id, host().numbers.getValue(id).getString("data_cipher"))!!.getString("label"))
        await { cards()["h$id"] == "New hook" }
        assertTrue(shown("New hook"))
        assertEquals("New hook", Prefs.getHostNumbers().single().label)
        // The rename also re-renders the bound widget's label.
        assertEquals("New hook", shadowOf(mgr).getViewFor(widget).findViewById<TextView>(R.id.widget_label)!!.text.toString())
    }

    @Test fun deleteAsksThenRemovesRowAndServerRecord() {
        val id = seed("Shed", phone = "555")
        openRow("Shed")
        rule.onNodeWithContentDescription("Delete").performClick()
        click("Cancel")
        // Cancel leaves the server record in place.
        assertTrue(id in host().numbers)
        rule.onNodeWithContentDescription("Delete").performClick()
        click("Delete")
        await { id !in host().numbers }
        // Deleting removes the row, the tab 0 card and the local copy.
        assertTrue(!shown("Shed") && "h$id" !in cards() && Prefs.getHostNumbers().isEmpty())
    }

    private fun addLock(): BleObject {
        // Becomes key b7. Its fourth value is the one shown as "Device: 42" in the info dialog.
        val b = BleObject(7, "Door lock", ByteArray(32), 42)
        Prefs.updateBleObject(b); AppState.reload()
        return b
    }

    /** A button of the last own (BLE) row by its place from the end: 0 delete, 1 info, 2 auto rule, 3 edit. */
    private fun lockButton(fromEnd: Int) = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
        and hasAnyAncestor(hasScrollAction()) and !hasText("Add a key")).let { it[it.fetchSemanticsNodes().size - 1 - fromEnd] }

    @Test fun renameChangesLabelAndAvatarPickAndRemove() {
        addLock()
        openRow("Door lock")
        lockButton(3).performClick()
        type("Button label", "Back door")
        click("Save")
        await { shown("Back door") }
        assertEquals("Back door", cards()["b7"])

        rule.onNodeWithContentDescription("Avatar", useUnmergedTree = true).performClick()
        rule.onNodeWithContentDescription("Preset 3").performClick()
        // "Preset 3" is stored as "preset:2".
        assertEquals("preset:2", Prefs.getOverride("b7").second)
        val avatar = rule.onNodeWithContentDescription("Avatar", useUnmergedTree = true)
        avatar.performTouchInput { down(center) }
        // The gesture itself uses test time, so a real 2.1 s sleep is needed for the timed hold to
        // pass.
        Thread.sleep(2100)   // the hold is timed on the wall clock
        avatar.performTouchInput { moveBy(Offset(1f, 0f)); up() }
        // A long hold removes the avatar, and ending it with a small move does not open the
        // chooser.
        assertNull(Prefs.getOverride("b7").second)
        assertTrue(!shown("Choose an avatar"))
        // Puts the avatar back, so the second hold can be checked the same way.
        Prefs.setAvatarOverride("b7", "preset:2")
        avatar.performTouchInput { down(center) }
        Thread.sleep(2100)   // held still: no event until the release
        avatar.performTouchInput { up() }
        assertNull(Prefs.getOverride("b7").second)
        assertTrue(!shown("Choose an avatar"))
    }

    @Test fun ownRowsShowTheirDetailsAndActions() {
        val id = seed("Gate", phone = "+4912345")
        Prefs.setNumberHangup(id, 20)
        addLock()
        // The number row shows its phone and its hang-up seconds. The lock row shows ">30 м".
        assertTrue(shown("+4912345") && shown("Hang up after 20 s") && shown(">30 м"))
        openRow("Gate")
        // Each number row offers edit, auto and delete actions.
        for (cd in listOf("Edit", "Auto for this", "Delete")) rule.onNodeWithContentDescription(cd).assertExists()
        openRow("Door lock")
        lockButton(1).performClick()
        await { shown("Device: 42\nThreshold: -70 dBm (~4 м)\nNot seen yet") }
        click("Close")
        lockButton(0).performClick()
        click("Delete")
        await { AppState.bleObjects.isEmpty() }
        assertTrue(Prefs.bleObjects.isEmpty() && !shown("Door lock"))
    }

    @Test fun addBranches_claimRefusedRegisteredDeviceAndPhoneWebhook() {
        click("Add object"); click("Device"); type("Name", "Pump"); click("Claim a device by its code")
        // A trailing newline is part of the typed code.
        type("Claim code", "nope\n")
        click("Add")
        await { shown("The code was not accepted") }
        // A refused claim creates nothing, either locally or on the server.
        assertTrue(AppState.hostNumbers.isEmpty() && host().numbers.isEmpty())
        type("Claim code", "NOPE2")   // an edit clears the error
        assertTrue(!shown("The code was not accepted"))
        click("Register a new device"); click("Add")
        // Registering a new device shows a "Key: " text once it is done.
        await { shown("Pump") && rule.onAllNodes(hasText("Key: ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val id = AppState.hostNumbers.single().id
        // The new device is linked on the server, and its owner secret is kept locally for this
        // number.
        assertTrue(host().numbers.getValue(id).getInt("linked_device_id") in host().devices && Prefs.getSocketOwnerSecret(id) != null)
        click("Done")

        addObject("Webhook", "Lamp") { type("Webhook URL", "https://lamp.example/on"); type("Secret (optional)", "s3") }
        val lamp = AppState.hostNumbers.single { it.label == "Lamp" }
        // Without "From the server", the webhook defaults to phone mode.
        assertEquals("phone", lamp.webhookMode)
        assertEquals("https://lamp.example/on" to "s3", Prefs.getWebhook("h${lamp.id}"))
        // In phone mode the URL and secret stay on the phone: the server record has no
        // webhook_url.
        assertTrue(!host().numbers.getValue(lamp.id).has("webhook_url"))
    }

    @Test fun localLimitHangupSnapshotAndRefusedEdit() {
        val id = seed("Door", phone = "777")
        // 1 seeded plus 9 added makes 10, and the sync below brings all of them into AppState.
        repeat(9) { Api.numberAdd(Prefs.deviceId!!, Prefs.deviceSecret!!, "", "w$it", "webhook") }
        HostService.instance!!.syncHostData()
        await { AppState.hostNumbers.size == 10 }
        click("Add object"); type("Name", "More"); type("Phone number", "1"); click("Add")
        await { shown("Your account holds up to 10 objects") }   // refused here, before the server is asked
        click("Close")
        // Closing the message clears limitReachedMsg.
        assertNull(AppState.limitReachedMsg.value)
        assertEquals(10, host().numbers.size)
        rule.onNodeWithText("Add an object").assertExists()

        rule.onNodeWithText("Add an object").performTouchInput { swipeDown() }
        openRow("Door")
        rule.onNodeWithContentDescription("Edit").performClick()
        val switches = rule.onAllNodes(isToggleable())
        switches[0].performClick(); switches[1].performClick()   // auto-hangup, snapshot
        type("Snapshot or stream URL", "https://cam.example/snap.jpg")
        // The typed credentials " u:p\n" are saved as "u:p", as the snapshot check below shows.
        click("Basic"); type("user:password", " u:p\n")
        // A wrong secret makes the server refuse the save with 403.
        Prefs.deviceSecret = "wrong"
        save()
        await { shown("Could not add: HTTP 403: auth") }
        // After a refused save, the hang-up setting is still unset.
        assertEquals(0, Prefs.getNumberHangup(id))
        Prefs.deviceSecret = host().secret
        save()
        // Turning the hang-up on without typing any seconds saves 30.
        await { Prefs.getNumberHangup(id) == 30 }
        // No interval was set, so the config equals one built with SnapshotConfig's default
        // interval.
        assertEquals(Prefs.SnapshotConfig(true, "https://cam.example/snap.jpg", "basic", "u:p"), Prefs.getSnapshot(id))
        await { shown("Hang up after 30 s") }
    }
}
