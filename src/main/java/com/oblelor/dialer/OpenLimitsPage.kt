package com.oblelor.dialer

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.oblelor.dialer.data.AppState

/**
 * OpenLimitsPage — clears AppState.limitReachedMsg and opens the limits page
 * in an external browser. Any failure to start the activity is ignored.
 */
internal class OpenLimitsPage(
    private val ctxLim: Context,
) : () -> Unit {
    override fun invoke() {
        // Cleared before launching, so the message is dismissed even if launching fails.
        AppState.limitReachedMsg.value = null
        runCatching {
            // NEW_TASK allows starting from a non-Activity context; thrown failures stop at
            // runCatching.
            ctxLim.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://vendor.example/limits"),
                ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            )
        }
    }
}
