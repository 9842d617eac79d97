/*
 * Starts in the foreground, loads Prefs, publishes itself through instance, starts the geo
 * tracker, arms the BLE scan watchdog and launches a first sync. Network work runs on a single
 * worker thread, and each change that work makes to AppState is posted back to the main looper. A
 * sync first refreshes each received key's bundle. Then, only if the phone has a device id and
 * secret, it uploads pending keys and replaces the own numbers and keys with the server's lists.
 */
package com.oblelor.dialer.host

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.oblelor.dialer.R
import com.oblelor.dialer.ble.BleScanRegistrar
import com.oblelor.dialer.data.ActionState
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.GuestNumberInfo
import com.oblelor.dialer.data.GuestState
import com.oblelor.dialer.data.HostKeyInfo
import com.oblelor.dialer.data.HostNumberInfo
import com.oblelor.dialer.data.IncomingMessage
import com.oblelor.dialer.data.PromoData
import com.oblelor.dialer.net.Api
import com.oblelor.dialer.store.Crypto
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.store.Vault
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The host's foreground service: keeps AppState in step with Prefs and the server, owns the geo
 * tracker, keeps the BLE scan and its watchdog alarm going, and writes host.log.
 */
class HostService : Service() {
    /** Sync work runs here, one job at a time. */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    var geoTracker: GeoTracker? = null
        private set

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        // instance is set before the tracker and the BLE registration start, so code that reaches
        // the service through HostService.instance during those steps already finds it.
        instance = this
        // start() uses startForegroundService, and Android requires startForeground to follow soon
        // after, or it stops the service.
        startForeground(NOTIFICATION_ID, buildNotification())
        AppState.serviceStartedAt.value = System.currentTimeMillis()
        AppState.reload()
        log("service started")
        ensureGeoTracker()
        scheduleBleScanWatchdog()
        // Any Throwable from registering the BLE scan is swallowed, so the service still goes on
        // to its first sync.
        try { BleScanRegistrar.ensure(this) } catch (_: Throwable) {}
        syncHostData()
    }

    /**
     * START_STICKY lets Android recreate the service after killing it, which runs onCreate and its
     * first sync again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        geoTracker?.stop()
        // shutdownNow interrupts a running sync and drops queued ones; any later worker.execute
        // call is rejected with an exception.
        worker.shutdownNow()
        // Clears instance only while it still points here, so a newer service created in the
        // meantime stays published.
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)!!
        // Creating a channel that already exists with the same values changes nothing, so
        // repeating it on each onCreate is harmless.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .build()
    }

    /** Appends a line to host.log; a failure to write is ignored. */
    fun log(msg: String) {
        try {
            // A fresh SimpleDateFormat on each call means the main thread and the worker never
            // share one; that class does not support use from several threads at once.
            val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            File(filesDir, "host.log").appendText("$ts $msg\n")
        } catch (_: Throwable) {}
    }

    /**
     * Synchronized, so two callers can't both see null and start two trackers.
     */
    @Synchronized
    fun ensureGeoTracker() {
        if (geoTracker == null) geoTracker = GeoTracker(this).also { it.start() }
    }

    /** The next BLE scan watchdog tick, a minute from now. */
    fun scheduleBleScanWatchdog() {
        val am = getSystemService(AlarmManager::class.java) ?: return
        // The same request code, intent and FLAG_UPDATE_CURRENT give the same PendingIntent each
        // time, so am.set replaces the earlier alarm instead of adding a second one.
        val pi = PendingIntent.getBroadcast(
            this, 0, Intent(this, BleScanWatchdogReceiver::class.java).setAction(WATCHDOG_ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // A one-shot inexact alarm on elapsed time that wakes the device. The system may defer it,
        // and the next tick comes only when this method is called again.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60_000L, pi)
    }

    /** Registration changed: the lists are read again and synced. */
    fun reloadHost() {
        AppState.reload()
        syncHostData()
    }

    /** Brings the server's numbers and keys into Prefs and AppState, pushes what waits to go up. */
    fun syncHostData() {
        // Queued on the single worker, so overlapping sync requests run one after another, never
        // in parallel.
        worker.execute {
            try {
                syncOnce()
                // initialSyncDone turns true only on a successful sync; a failure changes
                // serverConnected alone.
                main.post { AppState.serverConnected.value = true; AppState.initialSyncDone.value = true }
            } catch (e: Throwable) {
                log("sync failed: ${e.javaClass.simpleName}: ${e.message}")
                main.post { AppState.serverConnected.value = false }
            }
        }
    }

    private fun syncOnce() {
        // Keys without kGuest are skipped. A failed bundle fetch skips just that key, and the loop
        // goes on.
        for (g in Prefs.guestKeys) {
            val kg = g.kGuest ?: continue
            val bundle = try { Api.keyBundle(g.key) } catch (e: Exception) { log("guest bundle: ${e.message}"); continue }
            // The welcome is read before the ingest, so a changed one can be told apart from the
            // stored one.
            val before = Prefs.getIncomingWelcome(g.localId)
            val welcome = Vault.ingestGuestBundle(g.localId, g.key, Crypto.base64UrlDecode(kg), bundle)
            // The owner's new message pops up once, as a pasted key's welcome does.
            if (welcome != null && welcome != before) {
                // The label is read from the current guest keys, falling back to the loop's copy
                // when the key has gone.
                val host = Prefs.guestKeys.firstOrNull { it.localId == g.localId }?.hostLabel ?: g.hostLabel
                main.post { AppState.incomingMessage.value = IncomingMessage(host, welcome) }
            }
            try { saveGuestNumbers(g, bundle) } catch (e: Throwable) { log("guest numbers: ${e.message}") }
        }
        val guests = Prefs.guestKeys.map { GuestState(it.localId, it.hostLabel, ActionState.READY, Prefs.getIncomingNumbers(it.localId)) }
        main.post { guests.forEach { AppState.upsertGuest(it) } }
        // Without a device id and secret the sync ends here, and syncHostData still reports it as
        // connected and done.
        val did = Prefs.deviceId ?: return
        val sec = Prefs.deviceSecret ?: return
        // Pending keys go up before hostData is fetched, so the fetched key list can already hold
        // the new ids.
        pushPendingHostKeys(did, sec)
        val data = Api.hostData(did, sec)
        val numbers = ArrayList<HostNumberInfo>()
        val arr = data.optJSONArray("numbers")
        for (i in 0 until (arr?.length() ?: 0)) {
            val o = arr!!.getJSONObject(i)
            // "ble" objects stay out of the own numbers list.
            if (o.optString("type") == "ble") continue
            numbers.add(numberFrom(o))
        }
        val keys = ArrayList<HostKeyInfo>()
        val karr = data.optJSONArray("keys")
        for (i in 0 until (karr?.length() ?: 0)) {
            val o = karr!!.getJSONObject(i)
            // number_ids is required; getJSONArray throws when it is missing, and that fails the
            // whole sync.
            val ids = o.getJSONArray("number_ids").let { a -> (0 until a.length()).map { a.getInt(it) } }
            val id = o.getInt("id")
            // A label stored on this phone wins over the server's label.
            keys.add(HostKeyInfo(id, Prefs.getOwnerGuestLabel(id) ?: o.optString("label"), ids, "auto",
                o.optBoolean("force_when_busy"), false, Prefs.getKeyPlain(id)))
        }
        // Stays null when the field is absent; online devices are then left as they were.
        val online = data.optJSONArray("online_devices")?.let { a -> (0 until a.length()).map { a.getInt(it) }.toSet() }
        val promo = data.optJSONObject("promo")?.let { p ->
            fun s(k: String) = p.optString(k).ifEmpty { null }
            PromoData(p.getInt("id"), p.optString("type"), s("icon_url"), s("banner_url"), p.optString("title"), s("body"),
                s("button_text"), s("button_url"), s("bg_color"), s("text_color"), p.optString("display_mode"),
                p.optInt("cache_ttl", 900), p.optInt("height_dp", 96))
        }
        // The numbers are stored before the main thread shows them.
        Prefs.saveHostNumbers(numbers)
        log("sync: ${numbers.size} numbers, ${keys.size} keys")
        main.post {
            AppState.maxNumbers = data.optInt("max_numbers", AppState.maxNumbers)
            AppState.maxKeys = data.optInt("max_keys", AppState.maxKeys)
            AppState.hostNumbers.clear(); AppState.hostNumbers.addAll(numbers)
            // Keys still waiting to go up survive. The server's keys are placed in front, so [A
            // pending, B] becomes [server keys…, A].
            AppState.hostKeys.removeAll { !it.pending }
            AppState.hostKeys.addAll(0, keys)
            if (online != null) AppState.setOnlineDevices("server", online)
            AppState.actionOrderVersion.value++
            if (promo != null) AppState.promo.value = promo
        }
        // Runs on the worker after the lists are posted; an exception here still counts the sync
        // as failed.
        Vault.retryPendingBundles()
    }

    /** The label and phone of a number stand in its data cipher where one is readable. */
    private fun numberFrom(o: JSONObject): HostNumberInfo {
        val id = o.getInt("id")
        val data = Vault.readDataCipher(id, o.optString("data_cipher"))
        // The decrypted cipher wins, and empty values fall through to the plain field. For
        // example, a cipher label of "" and a server label of "Gate" give "Gate".
        fun field(k: String) = data?.optString(k)?.ifEmpty { null } ?: o.optString(k).ifEmpty { null }
        return HostNumberInfo(
            id, field("phone") ?: "", field("label") ?: "", o.optString("type", "call"),
            o.optString("webhook_mode").ifEmpty { null }, field("webhook_url"), field("webhook_secret"),
            if (o.has("linked_device_id") && !o.isNull("linked_device_id")) o.getInt("linked_device_id") else null,
        )
    }

    /** Keys made on this phone (not drafts) go up to the server; each takes the id the server gives it. */
    private fun pushPendingHostKeys(did: String, sec: String) {
        for (p in Prefs.getPendingHostKeys()) {
            // Drafts stay on the phone and are not sent.
            if (p.draft) continue
            val r = Api.keyCreate(did, sec, p.alias, p.ownerRecordIds, false, p.bundleCipher, p.userKey, p.nativeOnly)
            // A refused key (limit_reached) stays pending; the others and the sync go on.
            val id = r.optInt("id").takeIf { it > 0 } ?: continue
            // The server id replaces the local one in Prefs first; the pending entry goes next,
            // and AppState follows on the main thread.
            Prefs.rekeyHostKey(p.keyId, id)
            Prefs.removePendingHostKey { it.keyId == p.keyId }
            main.post {
                val i = AppState.hostKeys.indexOfFirst { it.id == p.keyId }
                val info = HostKeyInfo(id, p.alias, p.ownerRecordIds, "auto", false, false, p.userKey)
                // When AppState doesn't hold the old id, the key is appended.
                if (i >= 0) AppState.hostKeys[i] = info else AppState.hostKeys.add(info)
            }
        }
    }

    /** Sends the keys made on this phone to the server now. */
    suspend fun syncPendingHostKeys() = withContext(worker.asCoroutineDispatcher()) {
        val did = Prefs.deviceId ?: return@withContext
        val sec = Prefs.deviceSecret ?: return@withContext
        // Failures are logged, not thrown, so callers only wait for the worker.
        try { pushPendingHostKeys(did, sec) } catch (e: Throwable) { log("pending keys: ${e.message}") }
    }

    /** Tells the server to stop (or start again) a guest's access to a socket device. */
    fun sendSocketRevoke(numberId: Int, guestDid: Int, revoke: Boolean) {
        // An unregistered phone sends nothing.
        val did = Prefs.deviceId ?: return
        val sec = Prefs.deviceSecret ?: return
        worker.execute {
            try { Api.socketRevoke(did, sec, numberId, guestDid, revoke) } catch (e: Throwable) { log("socket revoke: ${e.message}") }
        }
    }

    /** Sends the guest BLE fire events that wait in Prefs to the owners' server; kept on failure. */
    fun flushPendingBleFireEvents() {
        worker.execute {
            val events = Prefs.getPendingBleFireEvents()
            if (events.isEmpty()) return@execute
            try {
                // Events are grouped by local key. A group whose key is gone from Prefs is not
                // sent, but its events are still counted in the drop below.
                for ((kid, list) in events.groupBy { it.localKeyId }) {
                    val key = Prefs.guestKeys.firstOrNull { it.localId == kid }?.key ?: continue
                    Api.bleEvents(key, list)
                }
                // Runs only after every group is sent; if any send throws, all events stay and
                // groups already sent go again on the next flush.
                Prefs.dropPendingBleFireEvents(events.size)
            } catch (e: Throwable) {
                log("ble events: ${e.message}")
            }
        }
    }

    companion object {
        const val WATCHDOG_ACTION = "com.oblelor.dialer.BLE_SCAN_WATCHDOG"
        private const val CHANNEL = "host"
        private const val NOTIFICATION_ID = 1

        @Volatile
        var instance: HostService? = null
            private set

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, HostService::class.java))
        }

        /** A received key's objects as the owner's server lists them, each label read with its object key. */
        fun saveGuestNumbers(g: Prefs.GuestKey, bundle: JSONObject) {
            // Without a "numbers" array nothing is saved, and the stored list stays.
            val arr = bundle.optJSONArray("numbers") ?: return
            Prefs.saveIncomingNumbers(g.localId, (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
                val id = o.getInt("id")
                // Without an object key, or when decryption fails, data is null and the label
                // becomes "".
                val data = Prefs.getIncomingObjectKey(g.localId, id)
                    ?.let { k -> runCatching { JSONObject(Crypto.decryptString(k, o.optString("data_cipher"))) }.getOrNull() }
                // The owner's camera snapshot settings travel in the same cipher.
                if (data != null && data.optString("snap_url").isNotEmpty()) Prefs.setIncomingSnapshot(g.localId, id, Prefs.SnapshotConfig(
                    data.optInt("snap_on") == 1, data.optString("snap_url"), data.optString("snap_auth"), data.optString("snap_val"),
                    data.optString("snap_hdr"), data.optInt("snap_int", 5), data.optString("snap_when"), data.optString("snap_ct")))
                // Only objects with a non-empty snap_url store snapshot settings; the others keep
                // whatever was saved before.
                GuestNumberInfo(id, data?.optString("label") ?: "", o.optString("type", "call"),
                    if (o.has("linked_device_id") && !o.isNull("linked_device_id")) o.getInt("linked_device_id") else null)
            })
        }
    }
}
