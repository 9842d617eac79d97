/*
 * Encrypts per-object data, assembles the encrypted bundle a host key hands to its guest, and
 * reads that bundle back on the guest side. On the owner side, buildGuestBundle or rebuildBundle
 * gather object keys, welcome text, host label and, for a host key, templates, stream permissions,
 * BLE shares and socket shares into one JSON object encrypted under k_guest. rebuildBundleForKey
 * pushes that cipher through Api.keyEdit and flags failed pushes, which retryPendingBundles
 * retries once their backoff allows. On the guest side, ingestGuestBundle fetches and decrypts the
 * bundle, stores its keys and labels, merges templates through mergeIncomingTemplate and replaces
 * the key's BLE objects in AppState. parseKeyInput turns pasted links or raw text into a user key
 * plus an optional k_guest, and all persistent state lives in Prefs and AppState.
 */
package com.oblelor.dialer.store

import android.util.Base64
import com.oblelor.dialer.ble.BleCrypto
import com.oblelor.dialer.ble.BleScanRegistrar
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.GuestBleObject
import com.oblelor.dialer.host.HostService
import com.oblelor.dialer.net.Api
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-object vault and per-guest bundle (encrypted via Crypto).
 *
 * Vault[object]  = encrypt( JSON(fields), key = object_key ) -> data_cipher
 * Bundle[key]    = encrypt( JSON(obj_keys, welcome, host_label, ...), key = k_guest ) -> bundle_cipher
 */
object Vault {

    /** Fields that go inside the encrypted vault. */
    val ENCRYPTED_FIELDS = setOf(
        "phone", "label", "webhook_url", "webhook_secret", "avatar_type",
        "snap_on", "snap_url", "snap_auth", "snap_val",
        "", "snap_int", "snap_when", "snap_ct",
        "ble_secret", "", "ble_radius"
    )

    /**
     * Produces the data cipher for one number, encrypted under that number's object key, which is
     * created on the first call if none exists yet.
     */
    fun buildDataCipher(numberId: Int, fields: Map<String, Any?>): String {
        val data = JSONObject()
        for ((k, v) in fields) {
            // Only whitelisted keys are copied. A null value is stored as JSONObject.NULL, so the
            // key stays present in the JSON rather than being dropped.
            if (k in ENCRYPTED_FIELDS) data.put(k, v ?: JSONObject.NULL)
        }
        val objKey = Prefs.getOrCreateObjectKey(numberId)
        return Crypto.encryptString(objKey, data.toString())
    }

    /**
     * Returns null for a blank blob, a missing object key, or any decrypt or JSON failure, and
     * callers cannot tell these cases apart.
     */
    fun readDataCipher(numberId: Int, blob: String?): JSONObject? {
        if (blob.isNullOrBlank()) return null
        val objKey = Prefs.getObjectKey(numberId) ?: return null
        return try { JSONObject(Crypto.decryptString(objKey, blob)) } catch (_: Exception) { null }
    }

    /** Pack per-object guest templates for shared objects into a JSON map. */
    private fun packTemplates(numberIds: List<Int>, ownerKeyId: Int): JSONObject {
        val m = JSONObject()
        for (nid in numberIds) {
            // Numbers with no stored guest template for this key are left out, so the resulting
            // map can be empty. Entries are keyed by the decimal number id.
            val raw = Prefs.getGuestTemplateRaw(ownerKeyId, nid) ?: continue
            m.put(nid.toString(), raw)
        }
        return m
    }

    /** A guest's token, signed by the tag beside it: guest id:2 LE, valid until (epoch s):4 LE, flags:1. */
    private fun guestToken(guestDid: Int, validUntil: Long): ByteArray =
        ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).putShort(guestDid.toShort()).putInt(validUntil.toInt()).put(0).array()

    /** Pack the BLE objects shared to this key. */
    private fun packBleShares(ownerKeyId: Int): JSONArray? {
        // Builds one entry per BLE object shared to this key. Each entry holds a fresh token, its
        // 16-byte tag, a guest key and a state key, and all of them are derived from the object's
        // owner secret.
        val arr = JSONArray()
        val now = System.currentTimeMillis() / 1000
        val guestDid = Prefs.getBleGuestDid(ownerKeyId)
        for (obj in AppState.bleObjects) {
            if (!Prefs.isBleSharedToKey(ownerKeyId, obj.id)) continue
            // The expiry is absolute epoch seconds. For example, with now = 1,000,000 and a TTL of
            // 3600, valid_until is 1,003,600. guestToken then truncates this value to a 32-bit
            // int.
            val expires = now + Prefs.getBleTokenTtl(ownerKeyId, obj.id)
            // The guest id is written as a 16-bit short, so any id above 65535 wraps in the token.
            val token = guestToken(guestDid, expires)
            // The tag is the first 16 bytes of HMAC-SHA256 over the 7-byte token, keyed with the
            // owner secret.
            val tag = BleCrypto.hmacSha256(obj.ownerSecret, token).copyOfRange(0, 16)
            // The guest key depends on the guest id, while the state key depends only on the
            // object, so every guest of the object gets the same state key.
            val gk = BleCrypto.deriveGuestKey(obj.ownerSecret, guestDid)
            val ks = BleCrypto.deriveStateKey(obj.ownerSecret)
            val entry = JSONObject()
                .put("", obj.id)
                .put("did", obj.ownerDeviceId)
                .put("label", obj.label)
                .put("rssi", obj.rssiThreshold)
                .put("token", Base64.encodeToString(token, Base64.NO_WRAP))
                .put("", Base64.encodeToString(tag, Base64.NO_WRAP))
                .put("", Base64.encodeToString(gk, Base64.NO_WRAP))
                .put("kstate", Base64.encodeToString(ks, Base64.NO_WRAP))
                .put("valid_until", expires)
            // Only the second element of the stored override is used. A preset value is passed
            // through verbatim, and any other override is reported only as the marker "file".
            val ov = Prefs.getOverride("" + obj.id).second
            if (ov != null) entry.put("avatar_type", if (ov.startsWith("preset:")) ov else "file")
            // Per-key guest template, with the BLE radius.
            val tpl = Prefs.getGuestTemplateRaw(ownerKeyId, obj.id) ?: JSONObject()
            // The radius comes from the object's BLE template when BLE is enabled there, and falls
            // back to 30 otherwise.
            val bt = Prefs.getBleTemplate(obj.id)
            tpl.put("", if (bt.bleEnabled) bt.bleRadiusM else 30)
            entry.put("", tpl)
            arr.put(entry)
        }
        // Returns null when nothing is shared, so the bundle omits this field instead of carrying
        // an empty array.
        return if (arr.length() == 0) null else arr
    }

    /** Pack the guest's socket-device states for this bundle. */
    private fun packSocketShares(ownerKeyId: Int): JSONObject? {
        // Returns null if the key id is not among the host keys.
        val kr = AppState.hostKeys.firstOrNull { it.id == ownerKeyId } ?: return null
        val out = JSONObject()
        val guestDid = Prefs.getBleGuestDid(ownerKeyId)
        for (nid in kr.numberIds) {
            val hn = AppState.hostNumbers.firstOrNull { it.id == nid } ?: continue
            // Only host numbers of type "device" that have a stored socket owner secret produce an
            // entry. Other numbers in the key are skipped.
            if (hn.type != "device") continue
            val osec = Prefs.getSocketOwnerSecret(nid) ?: continue
            val token = guestToken(guestDid, 0)  // a socket share has no expiry
            val tag = BleCrypto.hmacSha256(osec, token).copyOfRange(0, 16)
            val gk = BleCrypto.deriveGuestKey(osec, guestDid)
            out.put(nid.toString(), JSONObject()
                .put("guest_id", guestDid)
                .put("token", Base64.encodeToString(token, Base64.NO_WRAP))
                .put("", Base64.encodeToString(tag, Base64.NO_WRAP))
                .put("", Base64.encodeToString(gk, Base64.NO_WRAP)))
        }
        // The result is keyed by decimal number id, and null means no socket entries, so the
        // bundle omits the field.
        return if (out.length() == 0) null else out
    }

    /**
     * Because this is a data class holding a ByteArray, equals and hashCode compare kGuestOverride
     * by array identity, not by its contents.
     */
    data class GuestBundlePayload(
        val numberIds: List<Int>,
        val welcome: String = "",
        /** If set, pack templates + BLE shares for this host key. */
        val ownerKeyIdForTemplates: Int? = null,
        /** Use this k_guest instead of generating a new one. */
        val kGuestOverride: ByteArray? = null
    )

    /**
     * Returns the k_guest together with its cipher. The caller must keep the key, because the
     * cipher cannot be read without it.
     */
    fun buildGuestBundle(payload: GuestBundlePayload): Pair<ByteArray, String> {
        val objKeys = JSONObject()
        for (nid in payload.numberIds) {
            // A number with no object key is still listed in obj_ids but is missing from obj_keys.
            val ok = Prefs.getObjectKey(nid) ?: continue
            objKeys.put(nid.toString(), Crypto.base64UrlEncode(ok))
        }
        val data = JSONObject()
            .put("obj_ids", JSONArray(payload.numberIds))
            .put("obj_keys", objKeys)
            .put("welcome", payload.welcome)
            .put("host_label", Prefs.getOwnerSelfLabel())
        val kid = payload.ownerKeyIdForTemplates
        /**
         * Without a host key id, the bundle carries only keys, welcome text and host label, with
         * no templates, streams, BLE or socket data.
         */
        if (kid != null) {
            data.put("templates", packTemplates(payload.numberIds, kid))
            // Objects the guest may stream.
            val allowed = payload.numberIds.filter { Prefs.getAllowGuestStream(kid, it) }
            data.put("streams", JSONArray(allowed))
            packBleShares(kid)?.let { data.put("", it) }
            packSocketShares(kid)?.let { data.put("sock", it) }
        }
        /**
         * A new random k_guest is generated on each call unless an override is given.
         */
        val kg = payload.kGuestOverride ?: Crypto.generateKey()
        val bundleCipher = Crypto.encryptString(kg, data.toString())
        return kg to bundleCipher
    }

    /** Rebuild every key that shares this number or its BLE object.
     *  If a push fails, the key is flagged for a later retry. */
    fun rebuildBundlesForNumber(numId: Int) {
        // Without stored device credentials, nothing is rebuilt and nothing is flagged for retry.
        val did = Prefs.deviceId ?: return
        val sec = Prefs.deviceSecret ?: return
        for (kr in AppState.hostKeys) {
            // numId is checked both as a member of the key's number list and as a BLE object id
            // shared to that key. Either match triggers a rebuild.
            val shares = numId in kr.numberIds
            val bleShared = Prefs.isBleSharedToKey(kr.id, numId)
            if (!shares && !bleShared) continue
            rebuildBundleForKey(kr.id, did, sec)
        }
    }

    fun rebuildBundleForKey(
        keyId: Int,
        deviceId: String? = null,
        secret: String? = null
    ) {
        // Explicit credentials take precedence, and stored ones are the fallback. If either is
        // unavailable, the call returns without flagging.
        val d = deviceId ?: Prefs.deviceId ?: return
        val s = secret ?: Prefs.deviceSecret ?: return
        val kr = AppState.hostKeys.firstOrNull { it.id == keyId } ?: return
        // A key with no stored k_guest is skipped silently.
        val kg = Prefs.getKeyGuestKey(kr.id) ?: return
        val welcome = Prefs.getKeyWelcome(kr.id)
        // The existing k_guest is reused so guests already holding it can still decrypt the new
        // cipher.
        val cipher = rebuildBundle(kg, kr.numberIds, welcome, kr.id)
        try {
            // On success the rebuild flag and the backoff are cleared. Any Throwable instead marks
            // the key pending and increases its backoff, which retryPendingBundles later honours.
            Api.keyEdit(d, s, kr.id, kr.numberIds, null, null, cipher)
            Prefs.clearBundleRebuild(kr.id)
            Prefs.clearRetryBackoff("bundle", kr.id)
        } catch (_: Throwable) {
            Prefs.markBundleNeedsRebuild(kr.id)
            Prefs.bumpRetryBackoff("bundle", kr.id)
        }
    }

    /** Retry pending bundle pushes whose backoff has elapsed. */
    fun retryPendingBundles() {
        val did = Prefs.deviceId ?: return
        val sec = Prefs.deviceSecret ?: return
        // Only keys whose backoff has elapsed are retried. A retry that fails again re-flags the
        // key and bumps its backoff inside rebuildBundleForKey.
        for (kid in Prefs.pendingBundleRebuilds()) {
            if (Prefs.shouldRetryNow("bundle", kid)) {
                rebuildBundleForKey(kid, did, sec)
            }
        }
    }

    /** Decrypt a guest bundle; null if it can't be read. */
    fun readGuestBundle(kGuest: ByteArray, cipher: String): JSONObject? =
        try { JSONObject(Crypto.decryptString(kGuest, cipher)) } catch (_: Exception) { null }

    /**
     * Merge the owner's template into the guest's previous one. Fields whose
     * level is "force" come from the owner; the others keep the guest's value.
     */
    fun mergeIncomingTemplate(
        prev: Prefs.GuestTemplate?,
        owner: Prefs.GuestTemplate
    ): Prefs.GuestTemplate {
        // pick takes the owner's value only when the field's level is exactly "force". Any other
        // level, including null, keeps the guest's value.
        fun <T> pick(level: String?, forced: T, kept: T): T = if (level == "force") forced else kept

        val ownerRadius = owner.radiusM
        val ownerMinMatch = owner.wifiMinMatch
        // First delivery: the owner's template, also remembering its radius and Wi-Fi threshold.
        if (prev == null) {
            // The owner's radius and Wi-Fi minimum are each passed twice: once as the current
            // value and once in the slot that the merge below also fills with the owner's figure.
            return owner.copy(
                owner.combineMode, owner.combineEnabled, owner.combineLevel,
                owner.geoEnabled, owner.geoLevel, owner.geoLat, owner.geoLon, owner.radiusM,
                owner.geoMode, owner.corridors, owner.gateRadiusM, ownerRadius,
                owner.wifiEnabled, owner.wifiLevel, owner.wifiMode, owner.wifiConnectBssid,
                owner.wifiConnectSsid, owner.wifiBssids, owner.wifiSsids, owner.wifiMinMatch,
                ownerMinMatch
            )
        }
        // A forced radius may only be tightened by the guest.
        val radius = if (owner.geoLevel == "force" && ownerRadius != null) {
            // A forced owner radius caps the guest's value. For example, with an owner radius of
            // 100, a guest radius of 80 stays 80, a guest radius of 150 becomes 100, and no guest
            // radius gives 100.
            val prevRadius = prev.radiusM
            if (prevRadius != null && prevRadius <= ownerRadius) prevRadius else ownerRadius
        } else {
            // When the radius is not forced, the guest's radius wins, and the owner's radius is
            // used only if the guest has none.
            prev.radiusM ?: ownerRadius
        }
        // A forced Wi-Fi threshold may only be raised by the guest.
        val minMatch = if (owner.wifiLevel == "force") maxOf(prev.wifiMinMatch, ownerMinMatch)
            else prev.wifiMinMatch
        // Enabled flags, levels, combine settings and the Wi-Fi BSSID and SSID lists always come
        // from the owner. A forced Wi-Fi minimum takes the larger value: owner 2 with guest 3
        // gives 3, and owner 2 with guest 1 gives 2. Latitude and longitude fall back to the
        // owner's when the guest has none.
        return Prefs.GuestTemplate(
            owner.combineMode, owner.combineEnabled, owner.combineLevel,
            owner.geoEnabled, owner.geoLevel,
            pick(owner.geoLevel, owner.geoLat, prev.geoLat ?: owner.geoLat),
            pick(owner.geoLevel, owner.geoLon, prev.geoLon ?: owner.geoLon),
            radius,
            pick(owner.geoLevel, owner.geoMode, prev.geoMode),
            pick(owner.geoLevel, owner.corridors, prev.corridors),
            pick(owner.geoLevel, owner.gateRadiusM, prev.gateRadiusM),
            ownerRadius,
            owner.wifiEnabled, owner.wifiLevel,
            pick(owner.wifiLevel, owner.wifiMode, prev.wifiMode),
            pick(owner.wifiLevel, owner.wifiConnectBssid, prev.wifiConnectBssid),
            pick(owner.wifiLevel, owner.wifiConnectSsid, prev.wifiConnectSsid),
            owner.wifiBssids, owner.wifiSsids,
            minMatch, ownerMinMatch,
            owner.timeEnabled, owner.timeLevel,
            pick(owner.timeLevel, owner.timeEntries, prev.timeEntries),
            owner.authEnabled, owner.authLevel,
            pick(owner.authLevel, owner.authMode, prev.authMode),
            owner.confirmEnabled, owner.confirmLevel,
            pick(owner.confirmLevel, owner.requireConfirmation, prev.requireConfirmation)
        )
    }

    /** Build a key's bundle again under its existing k_guest. */
    fun rebuildBundle(
        kGuest: ByteArray,
        numberIds: List<Int>,
        welcome: String,
        ownerKeyIdForTemplates: Int? = null
    ): String {
        // Builds the same layout as buildGuestBundle but always under the supplied k_guest. A
        // field added to one of these methods appears in the other only if it is added there too.
        val objKeys = JSONObject()
        for (nid in numberIds) {
            val ok = Prefs.getObjectKey(nid) ?: continue
            objKeys.put(nid.toString(), Crypto.base64UrlEncode(ok))
        }
        val data = JSONObject()
            .put("obj_ids", JSONArray(numberIds))
            .put("obj_keys", objKeys)
            .put("welcome", welcome)
            .put("host_label", Prefs.getOwnerSelfLabel())
        if (ownerKeyIdForTemplates != null) {
            data.put("templates", packTemplates(numberIds, ownerKeyIdForTemplates))
            // Objects the guest may stream.
            val allowed = numberIds.filter { Prefs.getAllowGuestStream(ownerKeyIdForTemplates, it) }
            data.put("streams", JSONArray(allowed))
            packBleShares(ownerKeyIdForTemplates)?.let { data.put("", it) }
            packSocketShares(ownerKeyIdForTemplates)?.let { data.put("sock", it) }
        }
        return Crypto.encryptString(kGuest, data.toString())
    }

    /**
     * Appends one line per message to a file in the host service's files directory. It does
     * nothing when the service is not running, and it swallows every error so logging cannot
     * interrupt ingestion.
     */
    private fun ingestDbg(msg: String) {
        try {
            val svc = HostService.instance ?: return
            val f = File(svc.filesDir, "")
            f.appendText(SimpleDateFormat("", Locale.US)
                .format(Date()) + " ingest " + msg + "\n")
        } catch (_: Throwable) {}
    }

    /** Fetch the host-rotated bundle (unless the caller has [fetched] it) and fold it in. Returns the welcome text (if any). */
    fun ingestGuestBundle(localKeyId: Int, userKey: String, kGuest: ByteArray, fetched: JSONObject? = null): String? {
        // A supplied response is used as is. Otherwise the bundle is fetched, and a network
        // failure returns null before any state changes.
        val resp = fetched ?: try {
            Api.keyBundle(userKey)
        } catch (e: Exception) {
            ingestDbg("net fail: ${e.javaClass.simpleName}")
            return null
        }
        // A missing or blank bundle_cipher, a failed decrypt (for example a wrong k_guest) and a
        // missing obj_keys all return null before anything is stored.
        val cipher = resp.optString("bundle_cipher").ifBlank { null } ?: run {
            ingestDbg("no bundle_cipher on server")
            return null
        }
        val bundle = readGuestBundle(kGuest, cipher) ?: run {
            ingestDbg("decrypt failed")
            return null
        }
        ingestDbg("decrypted ok keys=" + bundle.keys().asSequence().toList())

        val ok = bundle.optJSONObject("obj_keys") ?: run {
            ingestDbg("no obj_keys")
            return null
        }
        // Non-numeric entries and values that do not decode are skipped one by one, and the other
        // keys are still stored.
        for (k in ok.keys()) {
            val nid = k.toIntOrNull() ?: continue
            runCatching { Crypto.base64UrlDecode(ok.optString(k)) }.getOrNull()
                ?.let { Prefs.setIncomingObjectKey(localKeyId, nid, it) }
        }
        // A blank welcome or host label leaves the previously stored value untouched.
        val welcome = bundle.optString("welcome").ifBlank { null }
        welcome?.let {
            Prefs.setIncomingWelcome(localKeyId, it)
        }
        val hostLabel = bundle.optString("host_label").ifBlank { null }
        hostLabel?.let { Prefs.updateGuestLabel(localKeyId, it) }

        // Owner templates, merged into the guest's copies.
        val templates = bundle.optJSONObject("templates")
        if (templates == null) ingestDbg("no templates in bundle")
        templates?.let { t ->
            for (k in t.keys()) {
                // Each template is merged against the guest's stored copy for the same number, so
                // the guest's unforced choices survive every delivery.
                val nid = k.toIntOrNull() ?: continue
                val obj = t.optJSONObject(k) ?: continue
                ingestDbg("" + nid + "" + obj.optBoolean("") + " wifi=" + obj.optBoolean("wifi_on") + " time=" + obj.optBoolean("time_on") + " lat=" + obj.has("lat"))
                val incoming = Prefs.parseGuestTemplate(obj)
                val merged = mergeIncomingTemplate(Prefs.getIncomingTemplate(localKeyId, nid), incoming)
                Prefs.saveIncomingTemplate(localKeyId, nid, merged)
                // Clear the armed state so it is evaluated again.
                AppState.armedAuto.remove("" + localKeyId + "" + nid)
                val anyOn = obj.optBoolean("", false) || obj.optBoolean("wifi_on", false) ||
                    obj.optBoolean("time_on", false)
            }
        }
        val ble = bundle.optJSONArray("")
        val out = mutableListOf<GuestBleObject>()
        // Each BLE entry is parsed in its own try. An entry missing its id, token, signature or
        // guest key is dropped silently, and the other entries still load.
        if (ble != null) for (i in 0 until ble.length()) {
            val o = ble.optJSONObject(i) ?: continue
            try {
                val bid = o.getInt("")
                val ksStr = o.optString("kstate")
                // The state key is optional: if it is blank or undecodable, kState is null rather
                // than the entry being rejected.
                val ks: ByteArray? = if (ksStr.isNullOrBlank()) null
                    else runCatching { Base64.decode(ksStr, Base64.NO_WRAP) }.getOrNull()
                // Missing optional fields take defaults: an owner device of 0, an RSSI threshold
                // of -70 and a valid_until of 0.
                out.add(GuestBleObject(
                    localKeyId = localKeyId,
                    bleId = bid,
                    ownerDeviceId = o.optInt("did", 0),
                    label = o.optString("label", ""),
                    rssiThreshold = o.optInt("rssi", -70),
                    token = Base64.decode(o.getString("token"), Base64.NO_WRAP),
                    ownerSig = Base64.decode(o.getString(""), Base64.NO_WRAP),
                    guestKey = Base64.decode(o.getString(""), Base64.NO_WRAP),
                    validUntilSec = o.optLong("valid_until", 0),
                    kState = ks
                ))
                // A BLE object's template is merged and stored under its BLE id, in the same store
                // that number templates use.
                o.optJSONObject("")?.let { bt ->
                    val t = Prefs.parseGuestTemplate(bt)
                    val merged = mergeIncomingTemplate(
                        Prefs.getIncomingTemplate(localKeyId, bid), t
                    )
                    Prefs.saveIncomingTemplate(localKeyId, bid, merged)
                }
                // A preset avatar is stored and an absent one clears the override. Any other
                // value, such as "file", leaves the existing override unchanged.
                val aov = o.optString("avatar_type").ifBlank { null }
                val akey = "" + bid
                if (aov != null && aov.startsWith("preset:")) Prefs.setAvatarOverride(akey, aov)
                else if (aov == null) Prefs.setAvatarOverride(akey, null)
            } catch (_: Throwable) {}
        }
        // The key's BLE list is replaced wholesale, so objects no longer in the bundle, and
        // entries that failed to parse, disappear both from Prefs and from AppState.
        Prefs.saveIncomingBleObjects(localKeyId, out)
        // The socket data is saved even when it is null, which replaces whatever this key held
        // before.
        Prefs.saveIncomingSocketRaw(localKeyId, bundle.optJSONObject("sock"))
        AppState.guestBleObjects.removeAll { it.localKeyId == localKeyId }
        AppState.guestBleObjects.addAll(out)
        // Scanning and geo tracking are refreshed after the lists change, but only while the host
        // service is running. A failure to register scanning is ignored.
        try { HostService.instance?.let { BleScanRegistrar.ensure(it) } } catch (_: Throwable) {}
        HostService.instance?.ensureGeoTracker()
        // Stream permissions change only when the bundle has a streams field. A bundle without it
        // keeps the previous set, while an empty array clears it.
        if (bundle.has("streams")) {
            val arr = bundle.optJSONArray("streams")
            val allowed = mutableSetOf<Int>()
            // optInt yields 0 for a non-numeric element, so such an element adds id 0 to the set.
            if (arr != null) for (i in 0 until arr.length()) allowed.add(arr.optInt(i))
            Prefs.setIncomingStreamsAllowed(localKeyId, allowed)
        }
        return welcome
    }

    data class ParsedKey(
        val userKey: String,
        val kGuest: ByteArray?,
        val host: String? = null
    )

    /**
     * The input forms are tried in order: a /key# blob link, the long key query form, the short k?
     * form, and then a bare blob, a bare user key or a marked text form. Any unmatched input
     * returns null.
     */
    fun parseKeyInput(raw: String): ParsedKey? {
        val s = raw.trim()
        if (s.isEmpty()) return null

        // /key#<base64url(user_key ++ k_guest)>
        val blobRe = Regex("")
        blobRe.find(s)?.groupValues?.get(1)?.let { blob ->
            val parsed = splitBlob(blob)
            if (parsed != null) {
                // The host is taken from an http or https URL immediately preceding /key#, and if
                // there is none the result carries no host.
                val host = Regex("https?://([^/]+)/key#").find(s)
                    ?.groupValues?.getOrNull(1)
                return if (host != null) parsed.copy(host = host) else parsed
            }
        }

        Regex("entrixy:(?://)?key\\?(\\S+)").find(s)?.groupValues?.get(1)?.let { qs ->
            val m = qs.split(*charArrayOf()).mapNotNull { p ->
                val i = p.indexOf('=')
                // Parts without '=' are dropped, and toMap keeps the last value for a repeated
                // name.
                if (i < 0) null else p.substring(0, i) to p.substring(i + 1)
            }.toMap()
            m[""]?.let { blob ->
                if (Regex("").matches(blob)) {
                    splitBlob(blob)?.let { parsed ->
                        val h = m[""]?.takeIf { it.isNotBlank() }
                        return if (h != null) parsed.copy(host = h) else parsed
                    }
                }
            }
        }

        // App-link form first, then any other token, else the whole input
        val keywordRe = Regex("entrixy:(?://)?k\\?[A-Za-z0-9_=&%-]+")
        val tokenRe = Regex("")
        /**
         * The short app-link form is preferred, then any other matching token, and failing both
         * the whole trimmed input is used.
         */
        val tokenMatch = keywordRe.find(s) ?: tokenRe.find(s)
        val token = tokenMatch?.value ?: s

        if (token.startsWith("entrixy:k?") || token.startsWith("entrixy://k?")) {
            val qs = token.substringAfter('?')
            val m = qs.split(*charArrayOf()).mapNotNull { p ->
                val i = p.indexOf('=')
                if (i < 0) null else p.substring(0, i) to p.substring(i + 1)
            }.toMap()
            // A missing, blank or malformed user key rejects the input. A k_guest that fails to
            // decode only leaves kGuest null.
            val key = m[""]?.takeIf { it.isNotBlank() } ?: return null
            if (!USER_KEY_RE.matches(key)) return null
            val kg = m[""]?.let { runCatching { Crypto.base64UrlDecode(it) }.getOrNull() }
            return ParsedKey(key, kg)
        }

        /**
         * When neither marker appears, the token is tried first as a full blob and then as a bare
         * user key.
         */
        if (!token.contains("") && !token.contains("")) {
            if (KEY_BLOB_RE.matches(token)) return splitBlob(token)
            return if (USER_KEY_RE.matches(token)) ParsedKey(token, null) else null
        }
        val marker = if (token.contains("")) "" else ""
        /**
         * The key is the text after the last marker, cut at any fragment or query and trimmed.
         */
        val key = token.substringAfterLast(marker).substringBefore('#').substringBefore('?').trim()
        return if (USER_KEY_RE.matches(key)) ParsedKey(key, null) else null
    }

    private val USER_KEY_RE = Regex("")
    private val KEY_BLOB_RE = Regex("")

    private fun splitBlob(blob: String): ParsedKey? {
        // The blob must be exactly 75 characters: a 32-character user key followed by 43 unpadded
        // base64url characters, which encode 32 bytes.
        if (blob.length != 32 + 43) return null  // user key + base64url k_guest
        val uk = blob.substring(0, 32)
        if (!USER_KEY_RE.matches(uk)) return null
        // A k_guest that fails to decode still yields a ParsedKey, with kGuest set to null.
        val kg = runCatching { Crypto.base64UrlDecode(blob.substring(32)) }.getOrNull()
        return ParsedKey(uk, kg)
    }
}
