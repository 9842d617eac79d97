/*
 * Click handler that previews the event's sound only when not muted; when muted, a click does
 * nothing.
 */
package com.oblelor.dialer.ui

import android.content.Context

internal class PreviewSoundIfUnmuted(
    private val muted: Boolean,
    private val ctx: Context,
    private val eventKey: String,
) : () -> Unit {
    override fun invoke() {
        if (!muted) soundEventCardPreviewPlay(ctx, eventKey)
    }
}
