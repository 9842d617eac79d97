package com.oblelor.dialer.net

import com.oblelor.dialer.store.Prefs
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The backend API. Every call is a blocking JSON POST to <Prefs.serverUrl>/api/<name>, to be made
 * off the main thread. A refusal the callers handle (limit_reached) comes back as the answer's
 * "error" field; a failed request (no server, a wrong secret, a server error) throws.
 */
object Api {
    private val JSON = "application/json; charset=utf-8".toMediaType()

    private fun call(name: String, body: JSONObject): JSONObject {
        val req = Request.Builder()
            .url("${Prefs.serverUrl}/api/$name")
            .post(body.toString().toRequestBody(JSON))
            .build()
        Net.client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val json = try { JSONObject(text.ifBlank { "{}" }) } catch (e: Exception) { throw IOException("HTTP ${resp.code}: not JSON") }
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}: ${json.optString("error")}")
            return json
        }
    }

    /** The owner's own calls carry the host's device id and secret. */
    private fun owner(did: String, sec: String) = JSONObject().put("device_id", did).put("device_secret", sec)

    fun versionCheck(version: String): JSONObject = call("version", JSONObject().put("version", version))

    fun crashReport(text: String, kind: String, device: String, version: String = ""): JSONObject =
        call("crash", JSONObject().put("text", text).put("kind", kind).put("device", device).put("version", version))

    fun registerHost(name: String): JSONObject = call("host/register", JSONObject().put("name", name))

    /** Everything the server keeps for this host: its numbers and keys, and its account limits. */
    fun hostData(did: String, sec: String): JSONObject = call("host/data", owner(did, sec))

    fun deviceRegister(did: String, sec: String, name: String): JSONObject =
        call("device/register", owner(did, sec).put("name", name))

    fun deviceClaim(did: String, sec: String, claimCode: String): JSONObject =
        call("device/claim", owner(did, sec).put("claim_code", claimCode))

    fun numberAdd(
        did: String, sec: String, phone: String, label: String, type: String,
        webhookUrl: String? = null, webhookSecret: String? = null, webhookMode: String? = null, deviceId: Int? = null,
    ): JSONObject = call("number/add", owner(did, sec).put("phone", phone).put("label", label).put("type", type)
        .put("webhook_url", webhookUrl).put("webhook_secret", webhookSecret).put("webhook_mode", webhookMode)
        .put("linked_device_id", deviceId))

    fun numberUpdate(did: String, sec: String, numberId: Int, patch: JSONObject): JSONObject =
        call("number/update", owner(did, sec).put("id", numberId).put("patch", patch))

    fun numberDelete(did: String, sec: String, numberId: Int): JSONObject =
        call("number/delete", owner(did, sec).put("id", numberId))

    fun keyCreate(
        did: String, sec: String, label: String, numberIds: List<Int>, forceWhenBusy: Boolean = false,
        bundle: String? = null, userKey: String? = null, nativeOnly: Boolean = false,
    ): JSONObject = call("key/create", owner(did, sec).put("label", label).put("number_ids", JSONArray(numberIds))
        .put("force_when_busy", forceWhenBusy).put("bundle_cipher", bundle).put("user_key", userKey).put("native_only", nativeOnly))

    fun keyEdit(
        did: String, sec: String, keyId: Int, numberIds: List<Int>, label: String? = null,
        forceWhenBusy: Boolean? = null, bundle: String? = null,
    ): JSONObject = call("key/edit", owner(did, sec).put("id", keyId).put("number_ids", JSONArray(numberIds))
        .put("label", label).put("force_when_busy", forceWhenBusy).put("bundle_cipher", bundle))

    fun keyRevoke(did: String, sec: String, keyId: Int): JSONObject = call("key/revoke", owner(did, sec).put("id", keyId))

    /** A received key's bundle, by its user key alone. */
    fun keyBundle(userKey: String): JSONObject = call("key/bundle", JSONObject().put("user_key", userKey))

    /** Stops (revoke) or restores a key holder's access to a socket device. */
    fun socketRevoke(did: String, sec: String, numberId: Int, guestDid: Int, revoke: Boolean): JSONObject =
        call("device/guest", owner(did, sec).put("id", numberId).put("guest_did", guestDid).put("revoke", revoke))

    /** Tells the owner, through the server, which of the key's locks this phone fired and how. */
    fun bleEvents(userKey: String, events: List<Prefs.PendingBleFireEvent>): JSONObject =
        call("key/ble_events", JSONObject().put("user_key", userKey).put("events", JSONArray(events.map {
            JSONObject().put("ts", it.tsMs).put("ble_id", it.bleId).put("result", it.result).put("label", it.label)
        })))

    /** Fires one of the owner's objects through the server: a server-mode webhook, a device. */
    fun numberFire(did: String, sec: String, numberId: Int): JSONObject = call("number/fire", owner(did, sec).put("id", numberId))

    /** Fires an object of a received key through the server, by the key's user key. */
    fun keyFire(userKey: String, numberId: Int): JSONObject =
        call("key/fire", JSONObject().put("user_key", userKey).put("id", numberId))
}
