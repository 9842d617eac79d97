/*
 * Uploads text the caller has already built through Api.crashReport, tagged fcm-diag with the
 * device maker and model. On success it shows the given message through snack on the main thread.
 * Any failure sets the shared error snack to the network error string.
 */
package com.oblelor.dialer.ui

import android.os.Build
import com.oblelor.dialer.R
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.net.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendFcmDiagnostics(sb: StringBuilder, snack: (String) -> Unit, logSentMsg: String) {
    try {
        Api.crashReport(sb.toString(), "fcm-diag", "${Build.MANUFACTURER} ${Build.MODEL}")
        withContext(Dispatchers.Main) { snack(logSentMsg) }
    } catch (_: Throwable) {
        withContext(Dispatchers.Main) {
            AppState.errorSnack.value = R.string.network_error
        }
    }
}
