/*
 * Toggle handler for the stream view. It flips the shared open flag and, only when that opens the
 * stream, logs the action key and the first 80 characters of the snapshot URL to fcm.log.
 */
package com.oblelor.dialer.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.Action
import com.oblelor.dialer.store.Prefs
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class ToggleStreamOpen(
    private val ctx: Context,
    private val action: Action,
    private val snapCfg: Prefs.SnapshotConfig?,
    private val streamOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        streamOpen.value = !streamOpen.value
        if (streamOpen.value) {
            // Logging errors are swallowed, so the flag change still stands.
            runCatching {
                File(ctx.filesDir, "fcm.log").appendText(
                    "${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())} " +
                    "streamOpen ${action.key} url='${snapCfg?.url?.take(80)}'\n")
            }
        }
    }
}
