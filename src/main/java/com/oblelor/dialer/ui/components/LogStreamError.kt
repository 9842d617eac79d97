/*
 * Stream error callback that appends one line to fcm.log in app storage, stamped with the time of
 * day.
 */
package com.oblelor.dialer.ui.components

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class LogStreamError(
    private val ctx: Context
) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        // Write failures are dropped, and the message is cut to 120 characters.
        runCatching {
            File(ctx.filesDir, "fcm.log").appendText(
                "${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())} " +
                "STREAM ERR ${e.javaClass.simpleName}: ${e.message?.take(120)}\n")
        }
    }
}
