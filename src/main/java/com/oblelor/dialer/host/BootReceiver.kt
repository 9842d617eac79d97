/*
 * Restarts the host service after a boot, a quick-boot power-on or an update of this app. It first
 * stores the attempt in Prefs with success false and sets it to true only once HostService.start
 * returns. Every step is wrapped, so no exception leaves onReceive. Failures are appended to
 * host.log and crash.log in the app's files directory.
 */
package com.oblelor.dialer.host

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.oblelor.dialer.store.Prefs
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BootReceiver : BroadcastReceiver() {
    /** Логирует в файл host.log. */
    private fun log(ctx: Context, msg: String) {
        try {
            val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(Date())
            // appendText creates host.log if it is missing, and write errors are swallowed so
            // logging cannot break boot handling.
            File(ctx.filesDir, "host.log").appendText("$ts BootReceiver: $msg\n")
        } catch (_: Throwable) {}
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        val action = intent.action ?: return
        // Any other action is ignored before anything is logged or stored.
        val ok = when (action) {
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
            Intent.ACTION_MY_PACKAGE_REPLACED -> true
            else -> false
        }
        if (!ok) return
        log(ctx, "received ${intent.action}")

        // Отмечаем момент обработки загрузки (пока без успеха).
        try {
            // Prefs.init runs before the setter, so this receiver does not rely on Prefs having
            // been initialised elsewhere.
            Prefs.init(ctx)
            Prefs.setLastBootHandledAt(System.currentTimeMillis(), success = false)
        } catch (_: Throwable) {}

        try {
            HostService.start(ctx)
            log(ctx, "HostService.start returned ok")
            // Помечаем boot успешно обработанным.
            try { Prefs.setLastBootHandledAt(System.currentTimeMillis(), success = true) } catch (_: Throwable) {}
        } catch (e: Throwable) {
            // Ошибка старта HostService не должна ронять сам BootReceiver.
            log(ctx, "HostService.start FAILED: ${e.javaClass.simpleName}: ${e.message}")
            // Дополнительно — запись в crash.log.
            try {
                val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    .format(Date())
                File(ctx.filesDir, "crash.log").appendText(
                    "=== $ts ===\nBootReceiver HostService.start failed: " +
                    "${e.javaClass.simpleName}: ${e.message}\n\n")
            } catch (_: Throwable) {}
        }
    }
}
