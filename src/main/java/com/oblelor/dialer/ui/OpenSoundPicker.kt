/*
 * Click handler that opens the content picker through the given launcher, filtered to audio MIME
 * types.
 */
package com.oblelor.dialer.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class OpenSoundPicker(
    private val pickSound: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        pickSound.launch("audio/*")
    }
}
