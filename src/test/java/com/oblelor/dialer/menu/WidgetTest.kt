/*
 * Checks the key home-screen widget through Robolectric's AppWidgetManager shadow. A widget is
 * bound through KeyWidgetConfigActivity or through Prefs.setWidgetBinding; its label and
 * background colour are then read from the rendered view, and its tap is traced to MainActivity's
 * pendingWidgetFire. A cold-process update is rendered from Prefs alone. An unbound widget renders
 * blank and does nothing, and the deleted broadcast drops the binding.
 */
package com.oblelor.dialer.menu

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.oblelor.dialer.MainActivity
import com.oblelor.dialer.R
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.HostNumberInfo
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.stubs.StandInServer
import com.oblelor.dialer.widget.KeyWidgetConfigActivity
import com.oblelor.dialer.widget.KeyWidgetProvider
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /**
     * The empty rule launches no activity. It finds Compose nodes in whichever activity the test
     * launches itself.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        lateinit var server: StandInServer
        // Each test class starts its own server and repoints dialer.server to it.
        @BeforeClass @JvmStatic fun up() { server = StandInServer().start(); System.setProperty("dialer.server", server.url) }
        @AfterClass @JvmStatic fun down() = server.stop()
    }

    /**
     * Reads the solid colour of the view's GradientDrawable background. The cast fails if the
     * widget uses any other background.
     */
    private fun bg(v: android.view.View) = (v.background as GradientDrawable).color!!.defaultColor

    @Test fun widgetBoundInConfigRendersAndItsTapReachesTheApp() {
        // Cleared first, so only this widget's tap can set the value checked at the end.
        AppState.pendingWidgetFire.value = null
        // A device that is not online: the widget shows it red.
        Prefs.saveHostNumbers(listOf(HostNumberInfo(5, "", "Gate", "device", deviceId = 9)))
        val mgr = AppWidgetManager.getInstance(ctx)
        // Creates a widget instance with the key layout and returns its id, which the config
        // activity binds.
        val id = shadowOf(mgr).createWidget(KeyWidgetProvider::class.java, R.layout.widget_key)
        val config = Intent(ctx, KeyWidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        ActivityScenario.launchActivityForResult<KeyWidgetConfigActivity>(config).use { sc ->
            rule.onNodeWithText("Gate").performClick()
            // Picking an object finishes the config activity with RESULT_OK.
            assertEquals(Activity.RESULT_OK, sc.result.resultCode)
        }
        val view = shadowOf(mgr).getViewFor(id)
        assertEquals("Gate", view.findViewById<TextView>(R.id.widget_label)!!.text.toString())
        assertEquals(0xFFD93A3A.toInt(), bg(view))

        // The click fires the widget's pending intent. Idling the looper lets it start
        // MainActivity.
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val open = shadowOf(ctx).nextStartedActivity
        // Creating the activity with that intent is enough for it to store the widget's key.
        Robolectric.buildActivity(MainActivity::class.java, open).create()
        // Host number 5 appears as key h5.
        assertEquals("h5", AppState.pendingWidgetFire.value)
    }

    @Test fun coldProcessRenderUnboundWidgetBlankTapAndRemoval() {
        Prefs.saveHostNumbers(listOf(HostNumberInfo(7, "", "Door", "device", deviceId = 3)))
        val mgr = AppWidgetManager.getInstance(ctx)
        // Two widgets are made from one call, and only the first is bound below.
        val (bound, unbound) = shadowOf(mgr).createWidgets(KeyWidgetProvider::class.java, R.layout.widget_key, 2).toList()
        Prefs.setWidgetBinding(bound, "h7")
        // A cold process: the widget's broadcast is the first code to run, nothing is in memory.
        AppState.hostNumbers.clear(); AppState.bleObjects.clear(); AppState.guests.clear(); AppState.guestBleObjects.clear()
        // The provider handles both ids in one update broadcast and has to read the bound key's
        // object from Prefs, because the AppState lists are empty.
        ctx.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(ctx, KeyWidgetProvider::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(bound, unbound)))
        shadowOf(Looper.getMainLooper()).idle()
        val v = shadowOf(mgr).getViewFor(bound)
        assertEquals("Door", v.findViewById<TextView>(R.id.widget_label)!!.text.toString())
        assertEquals(0xFFD93A3A.toInt(), bg(v))

        val blank = shadowOf(mgr).getViewFor(unbound)
        // An unbound widget shows a dash and a different background colour.
        assertEquals("—", blank.findViewById<TextView>(R.id.widget_label)!!.text.toString())
        assertEquals(0xFFF5F6FA.toInt(), bg(blank))
        blank.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Tapping an unbound widget starts no activity.
        assertNull(shadowOf(ctx).nextStartedActivity)

        ctx.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(ctx, KeyWidgetProvider::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, bound))
        shadowOf(Looper.getMainLooper()).idle()
        // The deleted broadcast removes the stored binding for that id.
        assertNull(Prefs.getWidgetBinding(bound))
    }
}
