package com.oblelor.dialer

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshotFlow
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.ForceUpdateInfo
import com.oblelor.dialer.fcm.FcmTopics
import com.oblelor.dialer.host.HostService
import com.oblelor.dialer.net.Api
import com.oblelor.dialer.net.Net
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.widget.KeyWidgetProvider
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import okhttp3.Interceptor

/**
 * Coil ImageLoader factory for the whole app.
 *
 * Uses the shared OkHttp client with redirects followed and explicit
 * connect/read timeouts.
 */
class App : Application(), ImageLoaderFactory {

    /**
     * Every image request goes through the interceptor below and appends to fcm.log, so this file
     * grows with each image loaded.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .okHttpClient {
            // Derived from the shared client, so it reuses that client's pool and settings and
            // overrides only redirects, timeouts and the interceptor.
            Net.client.newBuilder()
                .followRedirects(true)
                .followSslRedirects(true)
                .addInterceptor(Interceptor { chain ->
                    val req = chain.request().newBuilder()
                        .header("User-Agent", "Mozilla/5.0 (Linux; Android) Entrixy/1.0")
                        .header("Accept", "image/jpeg,image/png,image/webp,image/*,*/*;q=0.8")
                        .build()
                    // Note start/end so URL problems are visible in fcm.log
                    // — no body, no headers beyond URL.
                    log("coil-req ${req.method} ${req.url}")
                    // Rethrown after logging so Coil still sees the failure; the message is cut to
                    // 120 characters.
                    val resp = try { chain.proceed(req) } catch (e: Throwable) {
                        log("coil-fail ${e.javaClass.simpleName}: ${e.message?.take(120)}")
                        throw e
                    }
                    // As an application interceptor, this sees the response after redirects, so
                    // this URL can differ from the logged request URL.
                    log("coil-resp ${resp.code} ${resp.request.url}")
                    resp
                })
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()
        }
        .build()

    /**
     * Failures are swallowed so logging can never break image loading.
     */
    private fun log(s: String) {
        try {
            File(filesDir, "fcm.log").appendText(
                "${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())} $s\n"
            )
        } catch (e: Throwable) {}
    }

    // Apply the saved locale into the process default as early as possible,
    // before other contexts derive resources.
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        try {
            // Prefs is set up from the base context here because the Application context is not
            // ready yet; onCreate initialises it again.
            Prefs.init(base)
            val code = Prefs.lang
            if (!code.isNullOrBlank()) {
                Locale.setDefault(Locale(code))
            }
        } catch (e: Throwable) {}
    }

    override fun onCreate() {
        super.onCreate()
        // ensure Prefs is initialised BEFORE any other component reads it.
        try {
            Prefs.init(this)
            Prefs.lang.let { code ->
                if (code.isNullOrBlank()) return@let
                val locale = Locale(code)
                Locale.setDefault(locale)
                // Unlike attachBaseContext, this also pushes the locale into this Application's
                // resources.
                val cfg = Configuration(resources.configuration)
                cfg.setLocale(locale)
                @Suppress("DEPRECATION")
                resources.updateConfiguration(cfg, resources.displayMetrics)
            }
        } catch (e: Throwable) {}
        // Installed before the other startup work, so crashes on later threads are written to
        // crash.log.
        installCrashHandler(this)
        // Runs after the handler is installed and uploads crash.log left by a previous run.
        autoUploadLog(this)
        checkVersionAsync(this)
        watchOverridesForWidgets(this)
        // Re-sync Firebase subscriptions on every cold launch.
        try {
            FcmTopics.resubscribeAll()
        } catch (e: Throwable) {}
        // Start the host application service. Wrapped in try: a service-start
        // failure must never crash app launch.
        try {
            HostService.start(this)
        } catch (e: Throwable) {
            // Write to crash.log so the failure is reported with the next upload.
            try {
                val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                File(filesDir, "crash.log").appendText(
                    "=== $ts ===\nApp.onCreate HostService.start failed: ${e.javaClass.simpleName}: ${e.message}\n\n"
                )
            } catch (e1: Throwable) {}
        }
    }
}

/**
 * 24 hours: 24 × 60 × 60 × 1000 ms.
 */
private const val CRASH_DEDUP_TTL_MS = 86_400_000L

// Asks the server whether this version must be updated and publishes the result on the main thread.
private fun checkVersionAsync(ctx: Context) {
    Thread {
        try {
            val ver = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
            val resp = Api.versionCheck(ver)
            if (resp.optBoolean("force_update", false)) {
                val info = ForceUpdateInfo(
                    resp.optString("current_version", ""),
                    resp.optString("download_url", ""),
                    resp.optString("message", ""),
                )
                // Only a forced update is published, and it is written on the main thread; a
                // non-forced answer leaves the state unchanged.
                Handler(Looper.getMainLooper()).post {
                    AppState.forceUpdate.value = info
                }
            }
        } catch (e: Throwable) {}
    }.start()
}

// Strips timestamps, ids, pids, call ids and phone numbers so that the same crash hashes the same.
private fun normalizeCrashForHash(s: String): String =
    s.replace(Regex("""\d{4}-\d{2}-\d{2}[T ]\d{2}:\d{2}:\d{2}(\.\d+)?"""), "<TS>")
        .replace(Regex("""^\d{2}:\d{2}:\d{2}\s""", RegexOption.MULTILINE), "")
        .replace(Regex("""ServiceRecord\{[0-9a-f]+\s"""), "ServiceRecord{<ID> ")
        .replace(Regex("""ProcessRecord\{[0-9a-f]+\s"""), "ProcessRecord{<ID> ")
        .replace(Regex("""0x[0-9a-f]{8,}""", RegexOption.IGNORE_CASE), "<HEX>")
        .replace(Regex("""\b\d{3,6}:com\.simfolder\.dialer\/u0a\d+"""), "<PID>:<PKG>")
        .replace(Regex("""after \d+ successful ping/pongs"""), "after <N> successful ping/pongs")
        .replace(Regex("""\b[0-9a-f]{16}\b"""), "<CALLID>")
        .replace(Regex("""\+?\d{10,}"""), "<PHONE>")

// First 16 hex chars of the SHA-1 of the UTF-8 bytes.
private fun sha1Hex(s: String): String =
    MessageDigest.getInstance("SHA-1")
        .digest(s.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
        .substring(0, 16)

fun autoUploadLog(ctx: Context) {
    Thread {
        try {
            val crash = File(ctx.filesDir, "crash.log")
            if (crash.exists() && crash.length() > 0L) {
                if (Prefs.crashConsent) {
                    val text = crash.readText()
                    val hash = sha1Hex(normalizeCrashForHash(text))
                    val (lastHash, lastAt) = Prefs.lastCrashUpload
                    // Skip re-uploading the same crash within the dedup window.
                    if (hash != lastHash || System.currentTimeMillis() - lastAt >= CRASH_DEDUP_TTL_MS) {
                        Api.crashReport(text, "auto-crash", "${Build.MANUFACTURER} ${Build.MODEL}")
                        // Recorded only after the upload returns, so a failed upload is retried on
                        // the next launch.
                        Prefs.setLastCrashUpload(hash)
                    }
                }
                // The log is deleted even without consent, so it is never uploaded later.
                crash.delete()
            }
            val hostLog = File(ctx.filesDir, "host.log")
            if (hostLog.exists() && hostLog.length() > 0L && Prefs.devMode && Prefs.sendHostLogs) {
                val ver = try {
                    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
                } catch (e: Exception) {
                    ""
                }
                Api.crashReport(hostLog.readText(), "auto-hostlog", "${Build.MANUFACTURER} ${Build.MODEL}", ver)
                // Cleared only after a successful upload; if the upload throws, the log is kept
                // and sent again.
                hostLog.writeText("")
            }
        } catch (e: Exception) {}
    }.start()
}

fun installCrashHandler(ctx: Context) {
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, e ->
        try {
            val sw = StringWriter()
            e.printStackTrace(PrintWriter(sw))
            val entry = "=== " + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()) +
                " ===\nthread=" + thread.name + "\n" + sw + "\n\n"
            File(ctx.filesDir, "crash.log").appendText(entry)
            Prefs.markCrashedSync()
        } catch (e1: Throwable) {}
        // Chained so the previous handler still runs; errors while writing the log are swallowed.
        previous?.uncaughtException(thread, e)
    }
}

private var widgetWatcher: Job? = null

/**
 * While the app runs, a change to what a placed widget shows (a label or avatar override, the
 * objects and the states that KeyWidgetProvider.renderWidget reads) redraws every widget.
 */
private fun watchOverridesForWidgets(ctx: Context) {
    // One watcher per process, for the Application that runs now.
    widgetWatcher?.cancel()
    widgetWatcher = MainScope().launch {
        snapshotFlow {
            listOf(AppState.overridesVersion.value, AppState.computeActions(), AppState.distances.toMap(), AppState.armedAuto.toMap())
        }.drop(1).collect { KeyWidgetProvider.rerenderAll(ctx) }
    }
}
