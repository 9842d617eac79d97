/*
 * Wraps a key URL, optionally preceded by a welcome message, into a plain-text ACTION_SEND intent
 * and opens the system chooser from the given context.
 */
package com.oblelor.dialer.ui

import android.content.Context
import android.content.Intent
import com.oblelor.dialer.R

internal class ShareKeyUrlAction(
    private val ctx: Context,
    private val welcomeText: String,
    private val keyUrl: String,
) : () -> Unit {
    override fun invoke() {
        // Format: [welcome message]\n\n[key url]
        val text = buildString {
            // Blank welcome text is skipped, so the shared text is then just the URL with no
            // leading empty lines.
            if (welcomeText.isNotBlank()) {
                append(welcomeText)
                append("\n\n")
            }
            append(keyUrl)
        }
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // The chooser title comes from a string resource.
        ctx.startActivity(
            Intent.createChooser(
                send,
                ctx.getString(R.string.guests_share_chooser)
            )
        )
    }
}
