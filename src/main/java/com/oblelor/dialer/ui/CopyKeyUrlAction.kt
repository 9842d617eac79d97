package com.oblelor.dialer.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

// Copies the key URL to the clipboard and shows a snackbar.
internal class CopyKeyUrlAction(
    private val ctx: Context,
    private val keyUrl: String,
    private val snack: (String) -> Unit,
    private val copiedMsg: String,
) : () -> Unit {
    override fun invoke() {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label only describes the clip; the pasted text is the raw key URL.
        cm.setPrimaryClip(ClipData.newPlainText("Entrixy key", keyUrl))
        snack(copiedMsg)
    }
}
