/*
 * Puts a labelled plain-text value on the system clipboard, replacing the current clip, then shows
 * the fixed copied message through the snack callback.
 */
package com.oblelor.dialer.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

internal class ClipboardCopier(
    private val ctx: Context, private val snack: (String) -> Unit, private val copiedMsg: String,
) : (String, String) -> Unit {
    override fun invoke(label: String, value: String) {
        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText(label, value)); snack(copiedMsg)
    }
}
