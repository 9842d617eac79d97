/*
 * Opens the system share chooser for a plain-text send intent carrying the given text; the chooser
 * has no title.
 */
package com.oblelor.dialer.ui

import android.content.Context
import android.content.Intent

internal class ShareTextAction(private val ctx: Context, private val shareText: String) : () -> Unit {
    override fun invoke() {
        ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"; putExtra(Intent.EXTRA_TEXT, shareText) }, null))
    }
}
