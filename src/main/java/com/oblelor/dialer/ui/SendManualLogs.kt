/*
 * Builds a plain-text dump and sends it through Api.crashReport, tagged manual-logs. The dump
 * holds a header with the app version and device, followed by the contents of the crash and host
 * log files. Success shows sendLogsOk through snack on the main thread, and any failure sets the
 * network error snack.
 */
package com.oblelor.dialer.ui

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import com.oblelor.dialer.R
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.net.Api
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendManualLogs(
    ctx: Context,
    crashF: File,
    hostF: File,
    snack: (String) -> Unit,
    sendLogsOk: String,
) {
    try {
        val sb = StringBuilder()
        sb.append("== manual log dump ==\n")
        // A failed package lookup only yields null, so the dump is still sent.
        val pi: PackageInfo? = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        } catch (_: Throwable) {
            null
        }
        // When pi is null this line reads "app: null (code=null)".
        sb.append("app: ${pi?.versionName} (code=${pi?.versionCode})\n")
        sb.append("device: ${Build.MANUFACTURER} ${Build.MODEL} api=${Build.VERSION.SDK_INT}\n\n")
        // A missing or empty file adds no section, so with neither log the dump holds only the
        // header lines.
        if (crashF.exists() && crashF.length() > 0L) {
            sb.append("-- crash.log --\n")
            sb.append(crashF.readText())
            sb.append("\n")
        }
        if (hostF.exists() && hostF.length() > 0L) {
            sb.append("-- host.log --\n")
            sb.append(hostF.readText())
            sb.append("\n")
        }
        Api.crashReport(sb.toString(), "manual-logs", "${Build.MANUFACTURER} ${Build.MODEL}")
        withContext(Dispatchers.Main) { snack(sendLogsOk) }
    } catch (_: Throwable) {
        withContext(Dispatchers.Main) {
            AppState.errorSnack.value = R.string.network_error
        }
    }
}
