/*
 * Stores every setting and local record of the app through a handful of private helpers: a missing
 * entry reads back as null, an empty list or a default, and a write of null removes the entry.
 * Most writes go out with apply(); markCrashedSync uses commit(). Each list is held as one JSON
 * array, so every add, update and remove reads the whole list, changes it and writes it all back.
 * Bulk operations such as copying templates, rekeying, removing keys and collecting Wi-Fi triggers
 * work by scanning sp.all for key prefixes. init must run before any other member is touched.
 */
package com.oblelor.dialer.store

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.oblelor.dialer.data.BleObject
import com.oblelor.dialer.data.GuestBleObject
import com.oblelor.dialer.data.GuestNumberInfo
import com.oblelor.dialer.data.HostNumberInfo
import com.oblelor.dialer.data.JournalEntry
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's settings and local records, one SharedPreferences file ("prefs"); lists and records
 * are kept there as JSON.
 *
 * Issued keys keep their settings under "k<keyId>.", so a pending key's settings move with it when
 * the server gives it its own id ([rekeyHostKey]). Received keys keep theirs under "g<localId>.".
 */
object Prefs {
    /**
     * Set only by init; any getter or setter used before the first init call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sp: SharedPreferences

    /** May be called many times; every call takes the file of the given context's application. */
    fun init(ctx: Context) {
        // Falls back to the passed context when applicationContext is null. MODE_PRIVATE keeps the
        // file to this app's uid.
        sp = (ctx.applicationContext ?: ctx).getSharedPreferences("prefs", Context.MODE_PRIVATE)
    }

    /**
     * Every string read goes through here, so an absent key is always null, never an empty string.
     */
    private fun str(k: String): String? = sp.getString(k, null)
    /**
     * A null value removes the key rather than storing a null, so a later str() returns null
     * again. apply() updates the in-memory copy at once and writes the file later.
     */
    private fun put(k: String, v: String?) = sp.edit().apply { if (v == null) remove(k) else putString(k, v) }.apply()
    /**
     * Boolean writes have no removal path; a flag is turned off by storing false, or by removing
     * its key as clearBundleRebuild does.
     */
    private fun putBool(k: String, v: Boolean) = sp.edit().putBoolean(k, v).apply()
    /**
     * An absent list reads as an empty JSONArray, so callers see an empty list and never null.
     * Text that is not a JSON array throws.
     */
    private fun arr(k: String): JSONArray = str(k)?.let { JSONArray(it) } ?: JSONArray()
    /**
     * Null when absent, and in that case callers fall back to their own defaults. Text that is not
     * a JSON object throws.
     */
    private fun obj(k: String): JSONObject? = str(k)?.let { JSONObject(it) }
    /**
     * Each element must be a JSON object; getJSONObject throws on any other element, so a corrupt
     * list fails the whole read.
     */
    private fun <T> JSONArray.list(f: (JSONObject) -> T): List<T> = (0 until length()).map { f(getJSONObject(it)) }
    /**
     * Every byte array in this file is stored in this form and read back with
     * Crypto.base64UrlDecode.
     */
    private fun b64(b: ByteArray) = Crypto.base64UrlEncode(b)

    // ── settings ────────────────────────────────────────────────────────

    /** The picked language (a flag_* code); applied on the next start. */
    var lang: String?
        get() = str("lang")
        set(v) = put("lang", v)

    /**
     * False until the user answers; stays false when nothing is stored.
     */
    var crashConsent: Boolean
        get() = sp.getBoolean("crash_consent", false)
        set(v) = putBool("crash_consent", v)

    /**
     * Kept apart from crashConsent, so "asked and refused" (true, false) differs from "never
     * asked" (false, false).
     */
    var crashConsentAsked: Boolean
        get() = sp.getBoolean("crash_consent_asked", false)
        set(v) = putBool("crash_consent_asked", v)

    /** Hash of the last uploaded crash and when it went up (0 if never). */
    val lastCrashUpload: Pair<String?, Long>
        get() = str("crash_hash") to sp.getLong("crash_at", 0L)

    /**
     * The hash and the time go in one edit, so lastCrashUpload never pairs a new hash with an old
     * time.
     */
    fun setLastCrashUpload(hash: String) =
        sp.edit().putString("crash_hash", hash).putLong("crash_at", System.currentTimeMillis()).apply()

    /** When the app last crashed (0 if never); the crash-consent prompt asks after one. */
    val crashedAt: Long
        get() = sp.getLong("crashed_at", 0L)

    /** Written with commit(): the process is about to die. */
    fun markCrashedSync() {
        // commit() blocks until the write is on disk, unlike apply() everywhere else.
        sp.edit().putLong("crashed_at", System.currentTimeMillis()).commit()
    }

    /**
     * Off unless set.
     */
    var devMode: Boolean
        get() = sp.getBoolean("dev_mode", false)
        set(v) = putBool("dev_mode", v)

    /** host.log goes up with the crash log while developer mode is on. */
    val sendHostLogs: Boolean
        get() = sp.getBoolean("send_host_logs", true)

    /**
     * Time and outcome are written in one edit, so a reader never sees one updated without the
     * other.
     */
    fun setLastBootHandledAt(tsMs: Long, success: Boolean) =
        sp.edit().putLong("boot_at", tsMs).putBoolean("boot_ok", success).apply()

    /**
     * The backend. Defaults to the real host; the system property dialer.server points a run at
     * another one (the stand-in server of stubs/).
     */
    val serverUrl: String
        get() = System.getProperty("dialer.server") ?: "https://app-host.example"

    val serverHost: String
        get() = serverUrl.substringAfter("://").substringBefore('/')

    // ── account ─────────────────────────────────────────────────────────

    var deviceId: String?
        get() = str("device_id")
        set(v) = put("device_id", v)

    /**
     * Stored as a plain string beside deviceId; setting null removes it.
     */
    var deviceSecret: String?
        get() = str("device_secret")
        set(v) = put("device_secret", v)

    /**
     * Both values must be present. After host registration sets only one of them, the phone still
     * counts as unregistered.
     */
    val isHostRegistered: Boolean
        get() = deviceId != null && deviceSecret != null

    /**
     * The device model string from android.os.Build, not a user-chosen name.
     */
    fun getOwnerSelfLabel(): String = Build.MODEL

    // ── user PIN ────────────────────────────────────────────────────────

    private fun pinHash(pin: String): String =
        b64(MessageDigest.getInstance("SHA-256").digest(("pin:" + pin).toByteArray()))

    /**
     * Only the hash is stored: SHA-256 of "pin:" followed by the PIN, as 43 base64url characters.
     * The PIN itself can't be read back.
     */
    fun setUserPin(pin: String) = put("user_pin", pinHash(pin))

    /**
     * True as soon as any hash is stored, whatever PIN it came from.
     */
    fun hasUserPin(): Boolean = str("user_pin") != null

    /**
     * Hashes the candidate the same way and compares strings; with no stored PIN this is always
     * false, never a bypass to true.
     */
    fun verifyUserPin(pin: String): Boolean = str("user_pin")?.let { it == pinHash(pin) } ?: false

    // ── sounds ──────────────────────────────────────────────────────────

    val appVolume: Float
        get() = sp.getFloat("app_volume", 1f)

    /**
     * Stored as given, with no range check; the getter returns 1f when nothing is stored.
     */
    fun setAppVolume(v: Float) = sp.edit().putFloat("app_volume", v).apply()

    /**
     * Each event has its own key "sound_mute.<event>", unmuted by default.
     */
    fun isEventSoundMuted(event: String): Boolean = sp.getBoolean("sound_mute.$event", false)

    /**
     * Per event, so muting one event leaves the others as they are.
     */
    fun setEventSoundMuted(event: String, muted: Boolean) = putBool("sound_mute.$event", muted)

    /**
     * Null when the event has no chosen sound.
     */
    fun getEventSoundUri(event: String): String? = str("sound_uri.$event")

    /**
     * Passing null removes the stored URI, so the getter returns null again.
     */
    fun setEventSoundUri(event: String, uri: String?) = put("sound_uri.$event", uri)

    // ── journal ─────────────────────────────────────────────────────────

    fun getJournal(): List<JournalEntry> = arr("journal").list {
        // A journal line saved with a null key has no "key" field. optString then gives "" and
        // ifEmpty turns it back into null; an empty-string key also comes back as null.
        JournalEntry(it.getLong("ts"), it.getString("who"), it.getString("what"), it.optString("key").ifEmpty { null })
    }

    /**
     * Replaces the whole journal with the given list; callers append or trim before calling.
     */
    fun saveJournal(list: List<JournalEntry>) = put("journal", JSONArray(list.map {
        // JSONObject.put with null drops the field, which the reader above relies on.
        JSONObject().put("ts", it.ts).put("who", it.who).put("what", it.what).put("key", it.key)
    }).toString())

    // ── own objects ─────────────────────────────────────────────────────

    fun saveHostNumbers(list: List<HostNumberInfo>) = put("host_numbers", JSONArray(list.map {
        // Null webhook fields and a null deviceId are dropped from the JSON, not stored as JSON
        // null.
        JSONObject().put("id", it.id).put("phone", it.phone).put("label", it.label).put("type", it.type)
            .put("wh_mode", it.webhookMode).put("wh_url", it.webhookUrl).put("wh_secret", it.webhookSecret)
            .put("device_id", it.deviceId)
    }).toString())

    /**
     * Only id is required. Missing phone and label become "" and a missing type becomes "call";
     * missing webhook fields become null, as does a missing device_id through the has() check.
     */
    fun getHostNumbers(): List<HostNumberInfo> = arr("host_numbers").list {
        // Positional arguments: their order must match HostNumberInfo's constructor.
        HostNumberInfo(
            it.getInt("id"), it.optString("phone"), it.optString("label"), it.optString("type", "call"),
            it.optString("wh_mode").ifEmpty { null }, it.optString("wh_url").ifEmpty { null },
            it.optString("wh_secret").ifEmpty { null }, if (it.has("device_id")) it.getInt("device_id") else null,
        )
    }

    /**
     * Parsed anew on every read. Missing counter and seen_at give 0, missing seen_rssi gives 0 and
     * a missing rssi gives -70.
     */
    val bleObjects: List<BleObject>
        get() = arr("ble_objects").list {
            // The secret is decoded from base64url here; a value that isn't base64url throws out
            // of the whole getter.
            BleObject(
                it.getInt("id"), it.getString("label"), Crypto.base64UrlDecode(it.getString("secret")),
                it.getInt("did"), it.optLong("counter"), it.optInt("rssi", -70),
                it.optLong("seen_at"), it.optInt("seen_rssi"),
            )
        }

    /**
     * Private: callers change the list only through updateBleObject and removeBleObject.
     */
    private fun saveBleObjects(list: List<BleObject>) = put("ble_objects", JSONArray(list.map {
        // The owner secret is stored in base64url form; bleObjects decodes it back.
        JSONObject().put("id", it.id).put("label", it.label).put("secret", b64(it.ownerSecret))
            .put("did", it.ownerDeviceId).put("counter", it.counter).put("rssi", it.rssiThreshold)
            .put("seen_at", it.lastSeenAt).put("seen_rssi", it.lastSeenRssi)
    }).toString())

    /** Replaces the object with its id in place, or adds it at the end. */
    fun updateBleObject(o: BleObject) {
        // Read once, so the check and the rewrite below work on the same snapshot.
        val list = bleObjects
        // With stored ids [1, 2], updating id 2 keeps it second, while updating id 3 gives [1, 2,
        // 3]. The list order is stable across updates.
        saveBleObjects(if (list.any { it.id == o.id }) list.map { if (it.id == o.id) o else it } else list + o)
    }

    /**
     * Removing an id that is not stored writes the same list back unchanged.
     */
    fun removeBleObject(id: Int) = saveBleObjects(bleObjects.filter { it.id != id })

    /** The key of an object's data cipher (32 bytes), made on first use. */
    fun getOrCreateObjectKey(numberId: Int): ByteArray =
        getObjectKey(numberId) ?: Crypto.generateKey().also { put("objkey.$numberId", b64(it)) }

    /**
     * Null until getOrCreateObjectKey has made one; decodes the stored base64url form.
     */
    fun getObjectKey(numberId: Int): ByteArray? = str("objkey.$numberId")?.let { Crypto.base64UrlDecode(it) }

    /**
     * After removal, the next getOrCreateObjectKey makes a fresh key, so data encrypted under the
     * old one can no longer be read.
     */
    fun removeObjectKey(numberId: Int) = put("objkey.$numberId", null)

    /** Seconds after which an own call is hung up; 0 = never. */
    fun getNumberHangup(numId: Int): Int = sp.getInt("hangup.$numId", 0)

    /**
     * 0 means never, as the getter says; negative values are stored as given.
     */
    fun setNumberHangup(numId: Int, sec: Int) = sp.edit().putInt("hangup.$numId", sec).apply()

    /** A phone-mode webhook's URL and secret, kept on this phone under its action key. */
    fun getWebhook(actionKey: String): Pair<String, String>? =
        obj("webhook.$actionKey")?.let { it.getString("url") to it.optString("secret") }

    /**
     * The pair is stored as one JSON object under "webhook.<actionKey>". The getter reads a
     * missing secret as "".
     */
    fun setWebhook(actionKey: String, url: String, secret: String) =
        put("webhook.$actionKey", JSONObject().put("url", url).put("secret", secret).toString())

    /** A registered device's key and secret. */
    fun setDeviceCreds(actionKey: String, deviceKey: String, deviceSecret: String) =
        put("creds.$actionKey", JSONObject().put("key", deviceKey).put("secret", deviceSecret).toString())

    /** The owner secret of a socket device: the secret the server gave it at registration. */
    fun getSocketOwnerSecret(numId: Int): ByteArray? =
        obj("creds.h$numId")?.optString("secret")?.ifEmpty { null }?.toByteArray()

    /**
     * Every default here must match the fallback in snapshot(), so "nothing stored" and "stored
     * with fields missing" read the same.
     */
    data class SnapshotConfig(
        val enabled: Boolean = false,
        val url: String = "",
        /** "basic", "bearer" or "header". */
        val authType: String = "bearer",
        val authValue: String = "",
        val authHeader: String = "",
        val intervalSec: Int = 5,
        val showWhen: String = "always",
        val contentType: String = "image",
    )

    /**
     * Short field names; snapshot() must read exactly these names.
     */
    private fun SnapshotConfig.json() = JSONObject().put("on", enabled).put("url", url).put("auth", authType)
        .put("val", authValue).put("hdr", authHeader).put("int", intervalSec).put("when", showWhen)
        .put("ct", contentType).toString()

    /**
     * Each missing field falls back to the same value as the data class default, so {} parses to
     * SnapshotConfig().
     */
    private fun snapshot(o: JSONObject) = SnapshotConfig(
        o.optBoolean("on"), o.optString("url"), o.optString("auth", "bearer"), o.optString("val"),
        o.optString("hdr"), o.optInt("int", 5), o.optString("when", "always"), o.optString("ct", "image"),
    )

    /**
     * With nothing stored this is the default, disabled config, never null.
     */
    fun getSnapshot(numId: Int): SnapshotConfig = obj("snap.$numId")?.let { snapshot(it) } ?: SnapshotConfig()

    /**
     * Stored as a JSON string under "snap.<numId>"; the previous config is overwritten.
     */
    fun setSnapshot(numId: Int, cfg: SnapshotConfig) = put("snap.$numId", cfg.json())

    /** The own-number geofence (NumberEditor): point, radius and the number it calls. */
    fun saveGeo(numberId: Int, lat: Double, lon: Double, radiusM: Int, phone: String, label: String) =
        put("geo.$numberId", JSONObject().put("lat", lat).put("lon", lon).put("radius", radiusM)
            .put("phone", phone).put("label", label).put("enabled", true).toString())

    /**
     * Returned raw: callers read lat, lon, radius, phone, label and enabled themselves.
     */
    fun getSavedGeo(numberId: Int): JSONObject? = obj("geo.$numberId")

    /**
     * Removes the whole geofence entry.
     */
    fun removeGeo(numberId: Int) = put("geo.$numberId", null)

    // ── labels, avatars, order ──────────────────────────────────────────

    /** (label override, avatar: "preset:N" or a file path) for an action key. */
    fun getOverride(actionKey: String): Pair<String?, String?> = str("label.$actionKey") to str("avatar.$actionKey")

    /**
     * Null clears the override, and getOverride's label then reads null.
     */
    fun setLabelOverride(actionKey: String, label: String?) = put("label.$actionKey", label)

    /**
     * Null clears the avatar override the same way.
     */
    fun setAvatarOverride(actionKey: String, value: String?) = put("avatar.$actionKey", value)

    /** Action keys in the order the user dragged them to. */
    var actionOrder: List<String>
        get() = arr("action_order").let { a -> (0 until a.length()).map { a.getString(it) } }
        set(v) = put("action_order", JSONArray(v).toString())

    /**
     * Null when the widget has no binding.
     */
    fun getWidgetBinding(widgetId: Int): String? = str("widget.$widgetId")

    /**
     * One action key per widget id; binding again overwrites.
     */
    fun setWidgetBinding(widgetId: Int, actionKey: String) = put("widget.$widgetId", actionKey)

    /**
     * Call when a widget is deleted so that its entry does not linger.
     */
    fun removeWidgetBinding(widgetId: Int) = put("widget.$widgetId", null)

    // ── automation templates ────────────────────────────────────────────

    data class GeoPoint(val lat: Double, val lon: Double)

    /** A weekly window: weekdays Mon=0..Sun=6, minutes of the day, end exclusive. */
    data class TimeEntry(val weekdays: Set<Int>, val fromMin: Int, val toMin: Int)

    /**
     * One object's rule: which signals (geo, Wi-Fi, time, BLE) fire it, combined "all" or "any",
     * and the auth and confirmation it asks for. On a key's template each part has a level
     * ("own", "suggest", "force") that says how far the guest may change it.
     */
    data class GuestTemplate(
        val combineMode: String = "any",
        val combineEnabled: Boolean = false,
        val combineLevel: String = "suggest",
        val geoEnabled: Boolean = false,
        val geoLevel: String = "suggest",
        val geoLat: Double? = null,
        val geoLon: Double? = null,
        val radiusM: Int? = null,
        val geoMode: String = "zone",
        val corridors: List<List<GeoPoint>> = emptyList(),
        val gateRadiusM: Int? = null,
        val ownerRadiusMaxM: Int? = null,
        val wifiEnabled: Boolean = false,
        val wifiLevel: String = "suggest",
        val wifiMode: String = "fingerprint",
        val wifiConnectBssid: String? = null,
        val wifiConnectSsid: String? = null,
        val wifiBssids: List<String> = emptyList(),
        val wifiSsids: List<String> = emptyList(),
        val wifiMinMatch: Int = 1,
        val ownerWifiMinMatch: Int = 1,
        val timeEnabled: Boolean = false,
        val timeLevel: String = "suggest",
        val timeEntries: List<TimeEntry> = emptyList(),
        val authEnabled: Boolean = false,
        val authLevel: String = "suggest",
        val authMode: String? = null,
        val confirmEnabled: Boolean = false,
        val confirmLevel: String = "suggest",
        val requireConfirmation: Boolean = false,
        val bleEnabled: Boolean = false,
        val bleRadiusM: Int = 5,
        val ownerBleRadiusMaxM: Int? = null,
    )

    /**
     * Null fields such as geoLat, radiusM and authMode are dropped by put(null), and
     * parseGuestTemplate reads them back as null. Corridors are stored as arrays of [lat, lon]
     * pairs, and each time entry's weekdays are sorted so the same set always gives the same JSON.
     */
    private fun GuestTemplate.json(): JSONObject = JSONObject()
        .put("comb", combineMode).put("comb_on", combineEnabled).put("comb_lvl", combineLevel)
        .put("geo_on", geoEnabled).put("geo_lvl", geoLevel).put("lat", geoLat).put("lon", geoLon)
        .put("radius", radiusM).put("geo_mode", geoMode)
        .put("corridors", JSONArray(corridors.map { l -> JSONArray(l.map { JSONArray().put(it.lat).put(it.lon) }) }))
        .put("gate_r", gateRadiusM).put("owner_r", ownerRadiusMaxM)
        .put("wifi_on", wifiEnabled).put("wifi_lvl", wifiLevel).put("wifi_mode", wifiMode)
        .put("wifi_cb", wifiConnectBssid).put("wifi_cs", wifiConnectSsid)
        .put("wifi_bssids", JSONArray(wifiBssids)).put("wifi_ssids", JSONArray(wifiSsids))
        .put("wifi_min", wifiMinMatch).put("owner_min", ownerWifiMinMatch)
        .put("time_on", timeEnabled).put("time_lvl", timeLevel)
        .put("times", JSONArray(timeEntries.map {
            JSONObject().put("days", JSONArray(it.weekdays.sorted())).put("from", it.fromMin).put("to", it.toMin)
        }))
        .put("auth_on", authEnabled).put("auth_lvl", authLevel).put("auth_mode", authMode)
        .put("conf_on", confirmEnabled).put("conf_lvl", confirmLevel).put("conf_req", requireConfirmation)
        .put("ble_on", bleEnabled).put("ble_r", bleRadiusM).put("owner_ble_r", ownerBleRadiusMaxM)

    /**
     * Absent and explicit JSON null both give null. This matters because put(null) drops a field
     * while server JSON may carry null.
     */
    private fun JSONObject.optIntOrNull(k: String): Int? = if (has(k) && !isNull(k)) getInt(k) else null
    private fun JSONObject.optDoubleOrNull(k: String): Double? = if (has(k) && !isNull(k)) getDouble(k) else null
    private fun JSONObject.optStringOrNull(k: String): String? = if (has(k) && !isNull(k)) getString(k) else null
    /**
     * A missing array gives an empty list.
     */
    private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }

    /**
     * Booleans default to false through optBoolean; strings fall back to the values in d; nullable
     * numbers stay null. Arguments are positional, so a new GuestTemplate field must be added here
     * in declaration order and written in json() under a matching name.
     */
    fun parseGuestTemplate(o: JSONObject): GuestTemplate {
        // A default instance, read only for its default strings and numbers.
        val d = GuestTemplate()
        return GuestTemplate(
            o.optString("comb", d.combineMode), o.optBoolean("comb_on"), o.optString("comb_lvl", d.combineLevel),
            o.optBoolean("geo_on"), o.optString("geo_lvl", d.geoLevel), o.optDoubleOrNull("lat"), o.optDoubleOrNull("lon"),
            o.optIntOrNull("radius"), o.optString("geo_mode", d.geoMode),
            o.optJSONArray("corridors")?.let { a ->
                (0 until a.length()).map { i ->
                    val l = a.getJSONArray(i)
                    (0 until l.length()).map { j -> l.getJSONArray(j).let { p -> GeoPoint(p.getDouble(0), p.getDouble(1)) } }
                }
            } ?: emptyList(),
            o.optIntOrNull("gate_r"), o.optIntOrNull("owner_r"),
            o.optBoolean("wifi_on"), o.optString("wifi_lvl", d.wifiLevel), o.optString("wifi_mode", d.wifiMode),
            o.optStringOrNull("wifi_cb"), o.optStringOrNull("wifi_cs"),
            o.optJSONArray("wifi_bssids").strings(), o.optJSONArray("wifi_ssids").strings(),
            o.optInt("wifi_min", d.wifiMinMatch), o.optInt("owner_min", d.ownerWifiMinMatch),
            o.optBoolean("time_on"), o.optString("time_lvl", d.timeLevel),
            o.optJSONArray("times")?.let { a ->
                (0 until a.length()).map { i ->
                    val t = a.getJSONObject(i)
                    // days is required in each time entry; getJSONArray throws when it is missing.
                    val days = t.getJSONArray("days")
                    // toSet collapses repeated weekdays, so [0, 0, 2] becomes {0, 2}.
                    TimeEntry((0 until days.length()).map { days.getInt(it) }.toSet(), t.getInt("from"), t.getInt("to"))
                }
            } ?: emptyList(),
            o.optBoolean("auth_on"), o.optString("auth_lvl", d.authLevel), o.optStringOrNull("auth_mode"),
            o.optBoolean("conf_on"), o.optString("conf_lvl", d.confirmLevel), o.optBoolean("conf_req"),
            o.optBoolean("ble_on"), o.optInt("ble_r", d.bleRadiusM), o.optIntOrNull("owner_ble_r"),
        )
    }

    /** The template of an issued key's object as stored (keyId 0: the owner's own rule). */
    fun getGuestTemplateRaw(keyId: Int, numId: Int): JSONObject? = obj("k$keyId.n$numId.tpl")

    /**
     * Never null: with nothing stored, every signal of the default template is off.
     */
    fun getGuestTemplate(keyId: Int, numId: Int): GuestTemplate =
        getGuestTemplateRaw(keyId, numId)?.let { parseGuestTemplate(it) } ?: GuestTemplate()

    /**
     * Overwrites any earlier template for this key and object.
     */
    fun saveGuestTemplate(keyId: Int, numId: Int, t: GuestTemplate) = put("k$keyId.n$numId.tpl", t.json().toString())

    /** Copies every object template of one issued key to another. */
    fun copyGuestTemplates(fromKeyId: Int, toKeyId: Int) {
        // Reads from the sp.all snapshot and writes in one batch.
        val e = sp.edit()
        // The dot after the id keeps key 3's scan away from key 31: "k3.n" does not start
        // "k31.n12.tpl".
        for ((k, v) in sp.all) if (k.startsWith("k$fromKeyId.n") && k.endsWith(".tpl") && v is String)
            // From 3 to 7, "k3.n12.tpl" becomes "k7.n12.tpl". Existing key-7 templates for other
            // objects are kept; those for the same objects are overwritten.
            e.putString("k$toKeyId." + k.removePrefix("k$fromKeyId."), v)
        // The copy happens in one apply(), so readers see all copied templates together.
        e.apply()
    }

    /** The own rule of a BLE lock. */
    fun getBleTemplate(bleId: Int): GuestTemplate = obj("ble_tpl.$bleId")?.let { parseGuestTemplate(it) } ?: GuestTemplate()

    /**
     * Stored under "ble_tpl.<bleId>", apart from the k-prefixed templates.
     */
    fun saveBleTemplate(bleId: Int, t: GuestTemplate) = put("ble_tpl.$bleId", t.json().toString())

    /**
     * Unlike getGuestTemplate, this returns null when nothing is stored, so callers can tell "no
     * rule" from "default rule".
     */
    fun getIncomingTemplate(localKeyId: Int, numId: Int): GuestTemplate? =
        obj("g$localKeyId.n$numId.tpl")?.let { parseGuestTemplate(it) }

    /**
     * Overwrites any earlier template for this received key and object.
     */
    fun saveIncomingTemplate(localKeyId: Int, numId: Int, t: GuestTemplate) =
        put("g$localKeyId.n$numId.tpl", t.json().toString())

    /** A Wi-Fi rule as WifiChecker evaluates it. */
    data class WifiTrigger(
        val enabled: Boolean,
        val mode: String,
        val bssids: List<String>,
        val minMatch: Int,
        val connectBssid: String,
    )

    /** The Wi-Fi part of every stored rule, by the action key it belongs to. */
    fun allWifiTriggers(): Map<String, WifiTrigger> {
        // Insertion order follows the sp.all scan.
        val out = LinkedHashMap<String, WifiTrigger>()
        // Only key id 0 matches, and matchEntire keeps "k10.n5.tpl" out; templates of other issued
        // keys are skipped.
        val own = Regex("""k0\.n(\d+)\.tpl""")
        // Must match the "ble_tpl.<bleId>" name written by saveBleTemplate.
        val ble = Regex("""ble_tpl\.(\d+)""")
        // Received templates of both numbers and BLE locks share this "g<localId>.n<id>.tpl"
        // shape; the set below tells them apart.
        val incoming = Regex("""g(\d+)\.n(\d+)\.tpl""")
        // Built before the loop: every template key that belongs to a received BLE lock, e.g.
        // "g2.n9.tpl" when lock 9 is stored under received key 2.
        val guestBle = guestKeys.flatMap { k -> getIncomingBleObjects(k.localId).map { "g${k.localId}.n${it.bleId}.tpl" } }.toSet()
        // Prefs holds values of other types too; only string values can be templates.
        for ((k, v) in sp.all) {
            // Skips booleans, numbers and the like before any regex is tried.
            if (v !is String) continue
            // "k0.n5.tpl" gives action key "h5" and "ble_tpl.4" gives "b4".
            val key = own.matchEntire(k)?.let { "h" + it.groupValues[1] }
                ?: ble.matchEntire(k)?.let { "b" + it.groupValues[1] }
                ?: incoming.matchEntire(k)?.let {
                    // The two groups are the received key's local id and the object id.
                    val (lid, nid) = it.destructured
                    // "g2.n9.tpl" gives "gb2b9" when 9 is a BLE lock of key 2, and "g2n9"
                    // otherwise.
                    if (k in guestBle) "gb${lid}b$nid" else "g${lid}n$nid"
                }
                ?: continue
            // A stored template that is not valid JSON throws here and aborts the whole scan.
            val t = parseGuestTemplate(JSONObject(v))
            // A missing connect BSSID becomes "" because WifiTrigger's field is not nullable.
            out[key] = WifiTrigger(t.wifiEnabled, t.wifiMode, t.wifiBssids, t.wifiMinMatch, t.wifiConnectBssid ?: "")
        }
        // Holds one entry per matched template, whether or not its Wi-Fi part is enabled.
        return out
    }

    // ── issued keys (owner side) ────────────────────────────────────────

    private val rng = SecureRandom()
    /**
     * 62 symbols, so the 32-character keys from genUserKey carry about 32 × 5.95 ≈ 190 bits.
     */
    private const val KEY_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

    /** A new 32-character user key. */
    fun genUserKey(): String = (1..32).map { KEY_ALPHABET[rng.nextInt(KEY_ALPHABET.length)] }.joinToString("")

    /**
     * Besides storing the key, this entry is what hasIssuedKeys and removeOwnKey look for.
     */
    fun saveKeyPlain(keyId: Int, userKey: String) = put("k$keyId.plain", userKey)

    /**
     * Null for a key that was never saved here or has been removed.
     */
    fun getKeyPlain(keyId: Int): String? = str("k$keyId.plain")

    /**
     * Removes only the user key; the key's other k<keyId>. entries are left in place.
     */
    fun removeKeyPlain(keyId: Int) = put("k$keyId.plain", null)

    /** Anything issued: a key's user key stands in Prefs until the key is revoked. */
    val hasIssuedKeys: Boolean
        get() = sp.all.keys.any { it.startsWith("k") && it.endsWith(".plain") }

    /** Forgets every setting of an issued key whose user key this is. */
    fun removeOwnKey(userKey: String) {
        // Matches entries "k<id>.plain" whose value is this user key and keeps the "k<id>" part,
        // e.g. "k-2".
        val ids = sp.all.filter { (k, v) -> k.endsWith(".plain") && v == userKey }.keys.map { it.substringBefore('.') }
        // All removals below go into one editor.
        val e = sp.edit()
        // Removes everything under "k-2.", such as "k-2.label" or "k-2.n5.tpl". The trailing dot
        // keeps "k-21." entries intact.
        for (k in sp.all.keys) if (ids.any { k.startsWith("$it.") }) e.remove(k)
        // One apply(), so the key's entries all disappear together.
        e.apply()
        // The pending list is a separate entry that the prefix scan does not reach, so it is
        // cleaned by user key here.
        removePendingHostKey { it.userKey == userKey }
    }

    /**
     * k_guest is stored in base64url form under the key's prefix, so rekeyHostKey and removeOwnKey
     * carry it along.
     */
    fun setKeyGuestKey(keyId: Int, kGuest: ByteArray) = put("k$keyId.kg", b64(kGuest))

    /**
     * Null until set for this key id.
     */
    fun getKeyGuestKey(keyId: Int): ByteArray? = str("k$keyId.kg")?.let { Crypto.base64UrlDecode(it) }

    /**
     * Stored under the key's prefix, so it moves with rekeyHostKey and goes with removeOwnKey.
     */
    fun setOwnerGuestLabel(keyId: Int, label: String) = put("k$keyId.label", label)

    /**
     * Null when no label was given.
     */
    fun getOwnerGuestLabel(keyId: Int): String? = str("k$keyId.label")

    /**
     * Clears the label; the other settings of the key stay.
     */
    fun removeOwnerGuestLabel(keyId: Int) = put("k$keyId.label", null)

    /**
     * Overwrites any earlier welcome text.
     */
    fun setKeyWelcome(keyId: Int, text: String) = put("k$keyId.welcome", text)

    /**
     * "" rather than null when no welcome text was set.
     */
    fun getKeyWelcome(keyId: Int): String = str("k$keyId.welcome") ?: ""

    /**
     * Per key and object; the getter defaults to false.
     */
    fun setAllowGuestStream(keyId: Int, numId: Int, allowed: Boolean) = putBool("k$keyId.n$numId.stream", allowed)

    /**
     * Off unless the owner turned streaming on for this key and object.
     */
    fun getAllowGuestStream(keyId: Int, numId: Int): Boolean = sp.getBoolean("k$keyId.n$numId.stream", false)

    /** How a guest's call to this object is answered: "off", "confirm" or "on". */
    fun getKeyNumberCallReact(keyId: Int, numId: Int): String = str("k$keyId.n$numId.react") ?: "on"

    /**
     * The mode is stored as given; the getter falls back to "on" only when nothing is stored.
     */
    fun setKeyNumberCallReact(keyId: Int, numId: Int, mode: String) = put("k$keyId.n$numId.react", mode)

    /**
     * False unless set.
     */
    fun getKeyNumberServeInCall(keyId: Int, numId: Int): Boolean = sp.getBoolean("k$keyId.n$numId.serve", false)

    /**
     * Per key and object, under the key's prefix.
     */
    fun setKeyNumberServeInCall(keyId: Int, numId: Int, serve: Boolean) = putBool("k$keyId.n$numId.serve", serve)

    /**
     * The first entry is the default that getKeyNumberUrlMode returns.
     */
    val KEY_NUMBER_URL_MODES = listOf("none", "view", "open")

    /**
     * Returns "none" when nothing is stored.
     */
    fun getKeyNumberUrlMode(keyId: Int, numId: Int): String = str("k$keyId.n$numId.url") ?: KEY_NUMBER_URL_MODES[0]

    /**
     * Stored as given; no check against KEY_NUMBER_URL_MODES.
     */
    fun setKeyNumberUrlMode(keyId: Int, numId: Int, mode: String) = put("k$keyId.n$numId.url", mode)

    /**
     * Per key and BLE lock; not shared unless set.
     */
    fun setBleSharedToKey(keyId: Int, bleId: Int, shared: Boolean) = putBool("k$keyId.b$bleId.shared", shared)

    /**
     * False until setBleSharedToKey stores true.
     */
    fun isBleSharedToKey(keyId: Int, bleId: Int): Boolean = sp.getBoolean("k$keyId.b$bleId.shared", false)

    /** Seconds a guest's BLE token stays valid; one day unless set. */
    fun getBleTokenTtl(keyId: Int, bleId: Int): Long = sp.getLong("k$keyId.b$bleId.ttl", 86_400L)

    /**
     * Any value is stored as given; the getter falls back to one day only when nothing is stored.
     */
    fun setBleTokenTtl(keyId: Int, bleId: Int, ttlSec: Long) = sp.edit().putLong("k$keyId.b$bleId.ttl", ttlSec).apply()

    /** The id the key holder's phone signs BLE commands under (16 bits), made once per key. */
    fun getBleGuestDid(keyId: Int): Int =
        sp.getInt("k$keyId.did", 0).takeIf { it != 0 }
            ?: (1 + rng.nextInt(0xFFFE)).also { sp.edit().putInt("k$keyId.did", it).apply() }

    /** Moves every setting of an issued key to another id (a pending key that the server took). */
    fun rekeyHostKey(fromKeyId: Int, toKeyId: Int) {
        // Every change below goes into this one editor.
        val e = sp.edit()
        // Works on the sp.all snapshot taken here, so entries written during the loop are not
        // visited.
        for ((k, v) in sp.all) {
            // The dot keeps key -3 from matching "k-31." entries.
            if (!k.startsWith("k$fromKeyId.")) continue
            // From -3 to 42, "k-3.n7.react" becomes "k42.n7.react".
            val nk = "k$toKeyId." + k.removePrefix("k$fromKeyId.")
            // Each value is copied with its own type, so typed getters such as getBoolean keep
            // working under the new id.
            when (v) {
                is String -> e.putString(nk, v)
                is Boolean -> e.putBoolean(nk, v)
                is Int -> e.putInt(nk, v)
                is Long -> e.putLong(nk, v)
            }
            // The old entry is removed in the same edit, so there is no moment with both ids or
            // with neither.
            e.remove(k)
        }
        // Entries outside the k<from>. prefix, such as the pending_keys list, are left as they
        // are.
        e.apply()
    }

    /** A key made on this phone that the server has not taken yet. */
    data class PendingHostKey(
        val keyId: Int,
        val userKey: String,
        val alias: String,
        val ownerRecordIds: List<Int>,
        /** Made by the new-key sheet and not yet confirmed with its create button: it is not pushed. */
        val draft: Boolean,
        /** The key's bundle cipher. */
        val bundleCipher: String,
        /** k_guest, base64url. */
        val kGuest: String,
        val nativeOnly: Boolean,
    )

    /**
     * Parsed anew on every call; id, user_key, alias, ids, bundle and kg are required, and a
     * missing one throws.
     */
    fun getPendingHostKeys(): List<PendingHostKey> = arr("pending_keys").list {
        /**
         * Each element of ids must be an integer.
         */
        val ids = it.getJSONArray("ids")
        /**
         * A missing draft or native flag reads as false.
         */
        PendingHostKey(
            it.getInt("id"), it.getString("user_key"), it.getString("alias"),
            (0 until ids.length()).map { i -> ids.getInt(i) }, it.optBoolean("draft"),
            it.getString("bundle"), it.getString("kg"), it.optBoolean("native"),
        )
    }

    /**
     * Private: changes go only through add, update and remove.
     */
    private fun savePendingHostKeys(list: List<PendingHostKey>) = put("pending_keys", JSONArray(list.map {
        // Field names are short and must match getPendingHostKeys.
        JSONObject().put("id", it.keyId).put("user_key", it.userKey).put("alias", it.alias)
            .put("ids", JSONArray(it.ownerRecordIds)).put("draft", it.draft).put("bundle", it.bundleCipher)
            .put("kg", it.kGuest).put("native", it.nativeOnly)
    }).toString())

    /**
     * Appends without checking whether the keyId is already in the list.
     */
    fun addPendingHostKey(k: PendingHostKey) = savePendingHostKeys(getPendingHostKeys() + k)

    /**
     * Replaces by keyId in place; an unknown keyId leaves the list unchanged.
     */
    fun updatePendingHostKey(k: PendingHostKey) =
        savePendingHostKeys(getPendingHostKeys().map { if (it.keyId == k.keyId) k else it })

    /**
     * Removes every pending key the predicate matches, possibly none.
     */
    fun removePendingHostKey(match: (PendingHostKey) -> Boolean) =
        savePendingHostKeys(getPendingHostKeys().filterNot(match))

    /** Pending keys take negative ids, so they never meet the server's. */
    fun nextPendingHostKeyId(): Int {
        // The counter starts at 0, so the first id is -1, then -2, and so on.
        val id = sp.getInt("pending_key_seq", 0) - 1
        // Stored before returning, so the next call never returns the same id.
        sp.edit().putInt("pending_key_seq", id).apply()
        // Unique among pending keys because each call lowers the stored counter by one.
        return id
    }

    // ── bundle push retries ─────────────────────────────────────────────

    fun markBundleNeedsRebuild(keyId: Int) = putBool("rebuild.$keyId", true)

    /**
     * Removes the flag outright, so the key id drops out of pendingBundleRebuilds.
     */
    fun clearBundleRebuild(keyId: Int) = sp.edit().remove("rebuild.$keyId").apply()

    /**
     * Only the number after "rebuild." counts; a suffix that is not an integer is skipped, and
     * negative pending ids parse fine.
     */
    fun pendingBundleRebuilds(): List<Int> =
        sp.all.keys.filter { it.startsWith("rebuild.") }.mapNotNull { it.removePrefix("rebuild.").toIntOrNull() }

    /** Doubles the wait before the next retry: 30 s, 1 min, 2 min ... up to an hour. */
    fun bumpRetryBackoff(kind: String, id: Int) {
        // The retry count, starting at 1 on the first failure.
        val n = sp.getInt("retry.$kind.$id.n", 0) + 1
        // n = 1 gives 30 000 ms and n = 2 gives 60 000 ms. From n = 8 on, the shift stays at 7: 30
        // 000 << 7 = 3 840 000, capped to 3 600 000.
        val wait = (30_000L shl minOf(n - 1, 7)).coerceAtMost(3_600_000L)
        // Count and due time are written in one edit; shouldRetryNow compares against the due
        // time.
        sp.edit().putInt("retry.$kind.$id.n", n).putLong("retry.$kind.$id.at", System.currentTimeMillis() + wait).apply()
    }

    /**
     * Clears both entries, so the next failure starts again at 30 s.
     */
    fun clearRetryBackoff(kind: String, id: Int) =
        sp.edit().remove("retry.$kind.$id.n").remove("retry.$kind.$id.at").apply()

    /**
     * With no backoff stored, the due time is 0 and this is true at once.
     */
    fun shouldRetryNow(kind: String, id: Int): Boolean = System.currentTimeMillis() >= sp.getLong("retry.$kind.$id.at", 0L)

    // ── received keys (guest side) ──────────────────────────────────────

    /** A key received from an owner: its user key and k_guest (base64url). */
    data class GuestKey(val localId: Int, val key: String, val kGuest: String?, val hostLabel: String = "")

    /**
     * Parsed anew on each access; id and key are required, a missing kg gives null and a missing
     * host gives "".
     */
    val guestKeys: List<GuestKey>
        get() = arr("guest_keys").list {
            // optString gives "" for a missing kg, which ifEmpty turns into null.
            GuestKey(it.getInt("id"), it.getString("key"), it.optString("kg").ifEmpty { null }, it.optString("host"))
        }

    /**
     * A null kGuest is dropped from the JSON.
     */
    private fun saveGuestKeys(list: List<GuestKey>) = put("guest_keys", JSONArray(list.map {
        JSONObject().put("id", it.localId).put("key", it.key).put("kg", it.kGuest).put("host", it.hostLabel)
    }).toString())

    /** Stores a received key under a new local id and returns it. */
    fun addGuestKey(key: String, kGuest: String?): GuestKey {
        // One above the highest stored id: [1, 2] gives 3. After 2 is removed, the next key gets 2
        // again, which removeGuestKey has cleared of old g2. entries.
        val id = (guestKeys.maxOfOrNull { it.localId } ?: 0) + 1
        // guestKeys is read again here, so the new key is appended to the current list.
        return GuestKey(id, key, kGuest).also { saveGuestKeys(guestKeys + it) }
    }

    /** Forgets a received key and everything stored under it. */
    fun removeGuestKey(localId: Int) {
        // The list entry goes first; the prefixed settings follow in one batch.
        saveGuestKeys(guestKeys.filter { it.localId != localId })
        // Collects every removal under the key's prefix into one editor.
        val e = sp.edit()
        // The trailing dot keeps "g1." from matching "g12." entries.
        for (k in sp.all.keys) if (k.startsWith("g$localId.")) e.remove(k)
        // One apply() for all removals.
        e.apply()
    }

    /**
     * An unknown localKeyId leaves the list unchanged, but it is still written back.
     */
    fun updateGuestLabel(localKeyId: Int, hostLabel: String) =
        saveGuestKeys(guestKeys.map { if (it.localId == localKeyId) it.copy(hostLabel = hostLabel) else it })

    /**
     * Stored under the received key's prefix, so removeGuestKey deletes it.
     */
    fun setIncomingObjectKey(localKeyId: Int, numId: Int, key: ByteArray) = put("g$localKeyId.n$numId.key", b64(key))

    /**
     * Null until the object's key has been stored.
     */
    fun getIncomingObjectKey(localKeyId: Int, numId: Int): ByteArray? =
        str("g$localKeyId.n$numId.key")?.let { Crypto.base64UrlDecode(it) }

    /** The objects a received key opens, as the owner's server lists them. */
    fun getIncomingNumbers(localKeyId: Int): List<GuestNumberInfo> = arr("g$localKeyId.numbers").list {
        // id and label are required; a missing type reads as "call", and device_id is null when
        // absent.
        GuestNumberInfo(it.getInt("id"), it.getString("label"), it.optString("type", "call"),
            if (it.has("device_id")) it.getInt("device_id") else null)
    }

    /**
     * Replaces the whole list of this key; a null deviceId is dropped from the JSON.
     */
    fun saveIncomingNumbers(localKeyId: Int, list: List<GuestNumberInfo>) = put("g$localKeyId.numbers", JSONArray(list.map {
        JSONObject().put("id", it.id).put("label", it.label).put("type", it.type).put("device_id", it.deviceId)
    }).toString())

    /**
     * Null when the owner sent no welcome text.
     */
    fun getIncomingWelcome(localKeyId: Int): String? = str("g$localKeyId.welcome")

    /**
     * Overwrites any earlier welcome text.
     */
    fun setIncomingWelcome(localKeyId: Int, text: String) = put("g$localKeyId.welcome", text)

    /**
     * Per received key and object.
     */
    fun setIncomingObjectHidden(localKeyId: Int, numId: Int, hidden: Boolean) = putBool("g$localKeyId.n$numId.hidden", hidden)

    /**
     * Visible unless set hidden.
     */
    fun isIncomingObjectHidden(localKeyId: Int, numId: Int): Boolean = sp.getBoolean("g$localKeyId.n$numId.hidden", false)

    /**
     * Replaces the whole allowed set; an empty set makes every object's getIncomingSnapshot return
     * null.
     */
    fun setIncomingStreamsAllowed(localKeyId: Int, ids: Set<Int>) = put("g$localKeyId.streams", JSONArray(ids.toList()).toString())

    /** The owner's camera snapshot settings for a received object, where streaming is allowed. */
    fun getIncomingSnapshot(localKeyId: Int, numId: Int): SnapshotConfig? {
        // An absent list reads as empty, which denies every object.
        val allowed = arr("g$localKeyId.streams").let { a -> (0 until a.length()).map { a.getInt(it) } }
        // The allow list is checked first, so a stored snapshot config stays hidden once streaming
        // is withdrawn.
        if (numId !in allowed) return null
        // Null when streaming is allowed but no config is stored.
        return obj("g$localKeyId.n$numId.snap")?.let { snapshot(it) }
    }

    /**
     * Stored whether or not streaming is allowed; getIncomingSnapshot applies the allow list on
     * read.
     */
    fun setIncomingSnapshot(localKeyId: Int, numId: Int, cfg: SnapshotConfig) = put("g$localKeyId.n$numId.snap", cfg.json())

    /**
     * Null removes the stored socket data.
     */
    fun saveIncomingSocketRaw(localKeyId: Int, sock: JSONObject?) = put("g$localKeyId.sock", sock?.toString())

    /**
     * token, sig and gk are required and decoded from base64url; a missing or bad one throws for
     * the whole list.
     */
    fun getIncomingBleObjects(localKeyId: Int): List<GuestBleObject> = arr("g$localKeyId.ble").list {
        // localKeyId comes from the argument, not from the JSON.
        GuestBleObject(
            localKeyId, it.getInt("bid"), it.getInt("did"), it.getString("label"), it.optInt("rssi", -70),
            Crypto.base64UrlDecode(it.getString("token")), Crypto.base64UrlDecode(it.getString("sig")),
            Crypto.base64UrlDecode(it.getString("gk")), it.optLong("valid_until"),
            it.optString("ks").ifEmpty { null }?.let { s -> Crypto.base64UrlDecode(s) },
            it.optLong("seen_at"), it.optInt("seen_rssi"),
        )
    }

    /**
     * Replaces this received key's whole BLE list; a null kState is dropped from the JSON.
     */
    fun saveIncomingBleObjects(localKeyId: Int, list: List<GuestBleObject>) = put("g$localKeyId.ble", JSONArray(list.map {
        // Field names must match getIncomingBleObjects.
        JSONObject().put("bid", it.bleId).put("did", it.ownerDeviceId).put("label", it.label).put("rssi", it.rssiThreshold)
            .put("token", b64(it.token)).put("sig", b64(it.ownerSig)).put("gk", b64(it.guestKey))
            .put("valid_until", it.validUntilSec).put("ks", it.kState?.let { k -> b64(k) })
            .put("seen_at", it.lastSeenAt).put("seen_rssi", it.lastSeenRssi)
    }).toString())

    /**
     * Drops any entry with the same bleId and appends the new one at the end. Unlike
     * updateBleObject, an updated lock moves to the last position.
     */
    fun upsertIncomingBleObject(o: GuestBleObject) =
        saveIncomingBleObjects(o.localKeyId, getIncomingBleObjects(o.localKeyId).filter { it.bleId != o.bleId } + o)

    /**
     * Queued until sent; the log entries that Api.bleEvents sends carry no localKeyId, so it is
     * kept here.
     */
    data class PendingBleFireEvent(val tsMs: Long, val localKeyId: Int, val bleId: Int, val result: String, val label: String)

    /**
     * Private: changes go only through add and drop.
     */
    private fun saveBleFireEvents(list: List<PendingBleFireEvent>) = put("ble_fire_events", JSONArray(list.map {
        // Field names must match getPendingBleFireEvents.
        JSONObject().put("ts", it.tsMs).put("kid", it.localKeyId).put("bid", it.bleId).put("result", it.result).put("label", it.label)
    }).toString())

    /**
     * Appends to the end, so events stay in the order they happened.
     */
    fun addPendingBleFireEvent(e: PendingBleFireEvent) = saveBleFireEvents(getPendingBleFireEvents() + e)

    /**
     * Parsed anew on every call; all five fields are required.
     */
    fun getPendingBleFireEvents(): List<PendingBleFireEvent> = arr("ble_fire_events").list {
        // Events come back in the order they were added, the order dropPendingBleFireEvents relies
        // on.
        PendingBleFireEvent(it.getLong("ts"), it.getInt("kid"), it.getInt("bid"), it.getString("result"), it.getString("label"))
    }

    /** Drops the first n events (the ones just sent). */
    fun dropPendingBleFireEvents(n: Int) = saveBleFireEvents(getPendingBleFireEvents().drop(n))
}
