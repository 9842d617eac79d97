// Stand-in for the app's backend (this machine has none): the API that net.Api calls, over HTTP on loopback, state in memory.
package com.oblelor.dialer.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hosts register and get an id and secret; each host keeps its numbers (up to [maxNumbers]),
 * devices and keys (up to [maxKeys]). Ciphers are stored as given. A key's bundle is served by its
 * user key alone. Crash reports and guests' fire events are kept for the tests to read.
 *
 * Start: StandInServer().start() (a free port), or run main with a port.
 */
class StandInServer(
    var currentVersion: String = "1.0",
    var minVersion: String = "1.0",
    var downloadUrl: String = "https://app-host.example/download",
    val maxNumbers: Int = 10,
    val maxKeys: Int = 10,
) {
    class Host(val id: String, val secret: String, val name: String) {
        val numbers = LinkedHashMap<Int, JSONObject>()
        val keys = LinkedHashMap<Int, JSONObject>()
        val devices = LinkedHashSet<Int>()
        val revokedGuests = LinkedHashSet<String>()
    }

    val hosts = LinkedHashMap<String, Host>()
    val crashReports = CopyOnWriteArrayList<JSONObject>()
    val bleEvents = CopyOnWriteArrayList<JSONObject>()
    /** Objects fired through the server (id, type, by: "owner" or the user key), in order. */
    val fired = CopyOnWriteArrayList<JSONObject>()
    /** Devices waiting to be claimed, by claim code. */
    val claimCodes = LinkedHashMap<String, Int>()
    /** The promo banner the hosts get with their data, if any. */
    var promo: JSONObject? = null
    private var nextId = 1
    private val rng = SecureRandom()
    private lateinit var http: HttpServer

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    fun start(port: Int = 0): StandInServer {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/api/") { ex -> handle(ex) }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    /** A device that a host may claim with [code]; returns its id. */
    @Synchronized
    fun addClaimableDevice(code: String): Int = nextId++.also { claimCodes[code] = it }

    private fun token(n: Int): String {
        val a = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return (1..n).map { a[rng.nextInt(a.length)] }.joinToString("")
    }

    private class Refused(val code: Int, val error: String) : Exception(error)

    private fun handle(ex: HttpExchange) {
        val (code, out) = try {
            val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })
            synchronized(this) { 200 to route(ex.requestURI.path.removePrefix("/api/"), body) }
        } catch (e: Refused) {
            e.code to JSONObject().put("error", e.error)
        } catch (e: Exception) {
            400 to JSONObject().put("error", "bad_request")
        }
        val bytes = out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun owner(b: JSONObject): Host {
        val h = hosts[b.optString("device_id")]
        if (h == null || h.secret != b.optString("device_secret")) throw Refused(403, "auth")
        return h
    }

    private fun ids(a: JSONArray?): JSONArray = a ?: JSONArray()

    private fun route(path: String, b: JSONObject): JSONObject = when (path) {
        "version" -> {
            val force = compareVersions(b.optString("version"), minVersion) < 0
            JSONObject().put("force_update", force).put("current_version", currentVersion)
                .put("download_url", downloadUrl).put("message", if (force) "Version $currentVersion is required." else "")
        }
        "crash" -> { crashReports.add(b); JSONObject().put("ok", true) }
        "host/register" -> {
            val h = Host("h" + nextId++, token(40), b.optString("name"))
            hosts[h.id] = h
            JSONObject().put("device_id", h.id).put("device_secret", h.secret)
        }
        "host/data" -> {
            val h = owner(b)
            JSONObject().put("numbers", JSONArray(h.numbers.values.toList())).put("keys", JSONArray(h.keys.values.toList()))
                .put("max_numbers", maxNumbers).put("max_keys", maxKeys).put("online_devices", JSONArray(h.devices.toList()))
                .put("promo", promo)
        }
        "device/register" -> {
            val h = owner(b)
            val id = nextId++
            h.devices.add(id)
            JSONObject().put("device_id", id).put("device_key", token(16)).put("device_secret", token(32))
        }
        "device/claim" -> {
            val h = owner(b)
            val id = claimCodes.remove(b.optString("claim_code"))
            if (id == null) JSONObject().put("error", "unknown_code")
            else { h.devices.add(id); JSONObject().put("device_id", id) }
        }
        "device/guest" -> {
            val h = owner(b)
            val g = "${b.getInt("id")}:${b.getInt("guest_did")}"
            if (b.optBoolean("revoke")) h.revokedGuests.add(g) else h.revokedGuests.remove(g)
            JSONObject().put("ok", true)
        }
        "number/add" -> {
            val h = owner(b)
            if (h.numbers.size >= maxNumbers) JSONObject().put("error", "limit_reached").put("limit", maxNumbers)
            else {
                val id = nextId++
                h.numbers[id] = JSONObject().put("id", id).put("phone", b.optString("phone")).put("label", b.optString("label"))
                    .put("type", b.optString("type", "call")).put("webhook_url", b.opt("webhook_url"))
                    .put("webhook_secret", b.opt("webhook_secret")).put("webhook_mode", b.opt("webhook_mode"))
                    .put("linked_device_id", b.opt("linked_device_id"))
                JSONObject().put("id", id)
            }
        }
        "number/update" -> {
            val n = owner(b).numbers[b.getInt("id")] ?: throw Refused(404, "not_found")
            val patch = b.getJSONObject("patch")
            for (k in patch.keys()) n.put(k, patch.get(k))
            JSONObject().put("ok", true)
        }
        "number/delete" -> {
            val h = owner(b)
            val id = b.getInt("id")
            h.numbers.remove(id) ?: throw Refused(404, "not_found")
            for (k in h.keys.values) {
                val left = ids(k.optJSONArray("number_ids")).let { a -> (0 until a.length()).map { a.getInt(it) } }.filter { it != id }
                k.put("number_ids", JSONArray(left))
            }
            JSONObject().put("ok", true)
        }
        "key/create" -> {
            val h = owner(b)
            if (h.keys.size >= maxKeys) JSONObject().put("error", "limit_reached").put("limit", maxKeys)
            else {
                val id = nextId++
                val userKey = b.optString("user_key").ifEmpty { token(32) }
                h.keys[id] = JSONObject().put("id", id).put("label", b.optString("label"))
                    .put("number_ids", ids(b.optJSONArray("number_ids"))).put("force_when_busy", b.optBoolean("force_when_busy"))
                    .put("user_key", userKey).put("bundle_cipher", b.opt("bundle_cipher"))
                    .put("native_only", b.optBoolean("native_only"))
                JSONObject().put("id", id).put("user_key", userKey)
            }
        }
        "key/edit" -> {
            val k = owner(b).keys[b.getInt("id")] ?: throw Refused(404, "not_found")
            k.put("number_ids", ids(b.optJSONArray("number_ids")))
            for (f in listOf("label", "force_when_busy", "bundle_cipher")) if (b.has(f)) k.put(f, b.get(f))
            JSONObject().put("ok", true)
        }
        "key/revoke" -> {
            owner(b).keys.remove(b.getInt("id")) ?: throw Refused(404, "not_found")
            JSONObject().put("ok", true)
        }
        "key/bundle" -> {
            val k = keyOf(b.optString("user_key"))
            // The key's numbers, as a guest may see them: ids and types, the rest in their data ciphers.
            val h = hosts.values.first { k in it.keys.values }
            val nums = ids(k.optJSONArray("number_ids")).let { a -> (0 until a.length()).mapNotNull { h.numbers[a.getInt(it)] } }.map { n ->
                JSONObject().put("id", n.getInt("id")).put("type", n.optString("type")).put("data_cipher", n.opt("data_cipher"))
                    .put("linked_device_id", n.opt("linked_device_id"))
            }
            JSONObject().put("bundle_cipher", k.opt("bundle_cipher") ?: "").put("numbers", JSONArray(nums))
        }
        "key/ble_events" -> {
            keyOf(b.optString("user_key"))
            val a = b.getJSONArray("events")
            for (i in 0 until a.length()) bleEvents.add(a.getJSONObject(i).put("user_key", b.optString("user_key")))
            JSONObject().put("ok", true)
        }
        "number/fire" -> {
            val h = owner(b)
            fire(h, h.numbers[b.getInt("id")] ?: throw Refused(404, "not_found"), "owner")
        }
        "key/fire" -> {
            val k = keyOf(b.optString("user_key"))
            val id = b.getInt("id")
            val allowed = ids(k.optJSONArray("number_ids")).let { a -> (0 until a.length()).any { a.getInt(it) == id } }
            if (!allowed) throw Refused(403, "not_allowed")
            val h = hosts.values.first { k in it.keys.values }
            fire(h, h.numbers[id] ?: throw Refused(404, "not_found"), b.optString("user_key"))
        }
        else -> throw Refused(404, "no_such_call")
    }

    /** Records the fire; a device must be online; a webhook with a URL is POSTed here, its secret in X-Webhook-Secret. */
    private fun fire(h: Host, n: JSONObject, by: String): JSONObject {
        fired.add(JSONObject().put("id", n.getInt("id")).put("type", n.optString("type")).put("by", by))
        val url = n.optString("webhook_url")
        return when {
            n.optString("type") == "device" && n.optInt("linked_device_id") !in h.devices -> JSONObject().put("error", "offline")
            n.optString("type") != "webhook" || url.isEmpty() -> JSONObject().put("ok", true)
            else -> {
                val c = URL(url).openConnection() as HttpURLConnection
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                n.optString("webhook_secret").ifEmpty { null }?.let { c.setRequestProperty("X-Webhook-Secret", it) }
                c.outputStream.use { it.write(JSONObject().put("id", n.getInt("id")).put("label", n.optString("label")).toString().toByteArray()) }
                val code = c.responseCode
                c.disconnect()
                if (code in 200..299) JSONObject().put("ok", true) else JSONObject().put("error", "webhook HTTP $code")
            }
        }
    }

    private fun keyOf(userKey: String): JSONObject =
        hosts.values.flatMap { it.keys.values }.firstOrNull { it.optString("user_key") == userKey && userKey.isNotEmpty() }
            ?: throw Refused(404, "not_found")

    companion object {
        /** -1, 0 or 1 as dotted version a is below, equal to or above b. */
        fun compareVersions(a: String, b: String): Int {
            val x = a.split('.').map { it.toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = (x.getOrElse(i) { 0 }).compareTo(y.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val s = StandInServer().start(args.firstOrNull()?.toInt() ?: 0)
            println("stand-in server at ${s.url}")
        }
    }
}
