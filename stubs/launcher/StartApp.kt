// Launcher: starts the app as a phone would, on the Android host (Robolectric), against the stand-in server.
package com.oblelor.dialer.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.oblelor.dialer.MainActivity
import com.oblelor.dialer.host.HostService
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Opens MainActivity with the real App, starts the services it asks for (the system's part),
 * prints the texts on the first screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        startRequestedServices()
        repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(200) }
        println(screenTexts(act).joinToString("\n", "--- screen ---\n", "\n--------------"))
        File("target/start.png").also { shot(act, it); println("screenshot: $it") }
    }

    companion object {
        lateinit var server: StandInServer

        @BeforeClass @JvmStatic fun up() {
            server = StandInServer().start()
            System.setProperty("dialer.server", server.url)
        }

        @AfterClass @JvmStatic fun down() = server.stop()

        /** What Android does with startForegroundService: creates the service and starts it. */
        fun startRequestedServices() {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                // A service of an earlier run in this JVM belongs to another application.
                if (intent.component?.className == HostService::class.java.name && HostService.instance?.application !== app)
                    Robolectric.buildService(HostService::class.java, intent).create().startCommand(0, 1)
            }
        }

        fun screenTexts(act: Activity): List<String> {
            val out = ArrayList<String>()
            fun walk(n: SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { out.add(it.text) }
                n.children.forEach { walk(it) }
            }
            fun views(v: View) {
                if (v is RootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode)
                if (v is ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i))
            }
            views(act.window.decorView)
            return out
        }

        fun shot(act: Activity, file: File) {
            val v = act.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
