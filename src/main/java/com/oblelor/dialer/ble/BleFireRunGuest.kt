package com.oblelor.dialer.ble

import android.bluetooth.BluetoothManager
import android.content.Context
import com.oblelor.dialer.ble.BleFire.Outcome
import com.oblelor.dialer.ble.BleFire.ScanHit
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.GuestBleObject
import com.oblelor.dialer.host.HostService
import com.oblelor.dialer.store.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Гостевое срабатывание BLE-объекта [obj]. Стратегия cache-first + retry:
 *
 * 1) **Кэш первым** — если в [AppState.guestBleAdvCache] есть запись моложе 10 с,
 *    коннектимся напрямую к её BT-MAC.
 * 2) **Fallback на свежий scan** — если кэш отсутствует, стар или адрес не удалось
 *    получить. Используется [BleFire.scanForGuestObject].
 * 3) **Retry** — до 3 попыток с паузой 2 с. Перед повтором перечитываем кэш.
 *    Новый тап во время полёта перезапускает серию попыток (не более 1 раза).
 */
internal suspend fun CoroutineScope.bleFireRunGuest(
    obj: GuestBleObject,
    ctx: Context,
): Outcome {
    val nowSec = System.currentTimeMillis() / 1000
    HostService.instance?.log(
        "BLE guest-fire: start kid=${obj.localKeyId} bid=${obj.bleId} " +
            "did=0x${"%08x".format(obj.ownerDeviceId)} " +
            "validUntil=${obj.validUntilSec} now=$nowSec",
    )
    // A validUntilSec of 0 or below means no expiry. Both sides of the comparison are in seconds.
    if (obj.validUntilSec > 0L && nowSec > obj.validUntilSec) {
        HostService.instance?.log("BLE guest-fire: TOKEN_EXPIRED")
        return Outcome.TOKEN_EXPIRED
    }
    val key = "${obj.localKeyId}:${obj.bleId}"
    // add() returns false when another flight already holds this key. That flight owns the key and
    // its finally releases it, so this path returns before the try and must not remove it.
    if (!BleFire.inFlightGuest.add(key)) {
        // Re-tap во время in-flight именно для этого ключа: попросим текущий
        // flight перезапуститься после того как текущая попытка вернёт результат.
        BleFire.restartRequested[key] = true
        HostService.instance?.log(
            "BLE guest-fire: dedup (в полёте) — restart-request set")
        return Outcome.BUSY
    }
    // Clears a restart flag left by an earlier flight so it cannot trigger a restart in this one.
    BleFire.restartRequested.remove(key)
    try {
        val bm = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = bm.adapter ?: return Outcome.BT_OFF
        if (!adapter.isEnabled) return Outcome.BT_OFF

        // Шаг 1: cached path. Берём кэш если свежая запись (< 10 с).
        val cached = AppState.guestBleAdvCache[key]
        // With no cache entry the age is Long.MAX_VALUE, so fresh is false. For example, an entry
        // seen 4000 ms ago is fresh, and one seen 10000 ms ago is not.
        val ageMs = cached?.let { System.currentTimeMillis() - it.seenAt } ?: Long.MAX_VALUE
        val fresh = cached != null && ageMs < 10_000
        var hit: ScanHit? = null
        var cachedNonce: ByteArray? = null
        if (fresh && cached != null) {
            val bd = runCatching { adapter.getRemoteDevice(cached.address) }.getOrNull()
            if (bd != null) {
                // The rssi is 0 because no scan measured this address.
                hit = ScanHit(bd, 0)
                cachedNonce = cached.nonce
                HostService.instance?.log(
                    "BLE guest-fire: fast-path cached addr=${cached.address} age=${ageMs}ms nonce=${cached.nonce != null}")
            } else {
                HostService.instance?.log(
                    "BLE guest-fire: cached addr=${cached.address} но getRemoteDevice null — иду в active scan")
            }
        } else {
            HostService.instance?.log(
                "BLE guest-fire: нет свежего cache, active scan")
        }

        // Шаг 2: fallback scan.
        if (hit == null) {
            hit = BleFire.scanForGuestObject(adapter, obj.ownerDeviceId)
            if (hit == null) {
                HostService.instance?.log("BLE guest-fire: ESP_NOT_FOUND (scan timeout)")
                return Outcome.ESP_NOT_FOUND
            }
        }

        // Шаг 3: retry-loop. Перед повтором пытаемся переоткрыть свежий адрес.
        var lastOutcome: Outcome = Outcome.CONNECT_FAILED
        // Max 3 обычных попытки + 1 дополнительная серия после сброса restartRequested.
        val maxRestarts = 1
        val totalAttempts = 3
        var attempt = 1
        var restartsLeft = 0
        while (attempt <= totalAttempts) {
            HostService.instance?.log(
                "BLE guest-fire: attempt $attempt/$totalAttempts addr=${hit!!.device.address} cachedNonce=${cachedNonce != null}")
            val outcome = BleFire.doGuestFire(ctx, hit!!, obj, cachedNonce)
            HostService.instance?.log("BLE guest-fire: attempt $attempt result=$outcome")
            lastOutcome = outcome
            if (outcome == Outcome.OK) break
            // Если во время полёта сюда пришёл ещё тап (restartRequested) —
            // после нашей текущей попытки перезапускаемся сразу, не уважаем backoff.
            val wantRestart = BleFire.restartRequested.remove(key) == true
            // A restart resets the counter to 1 and is allowed once. If it comes after attempt 3,
            // doGuestFire can run up to 6 times in total.
            if (wantRestart && restartsLeft < maxRestarts) {
                restartsLeft++
                HostService.instance?.log(
                    "BLE guest-fire: restart по новому тапу (restart $restartsLeft/$maxRestarts), attempt=1")
                delay(400L)
                // Перечитать cache.
                AppState.guestBleAdvCache[key]?.let { c2 ->
                    val bd2 = runCatching { adapter.getRemoteDevice(c2.address) }.getOrNull()
                    // If getRemoteDevice fails, the previous hit and nonce are kept.
                    if (bd2 != null) { hit = ScanHit(bd2, 0); cachedNonce = c2.nonce }
                }
                attempt = 1
                continue
            }
            // There is no pause after the last attempt.
            if (attempt < totalAttempts) {
                delay(2000)
                // Перечитать cache перед следующим.
                AppState.guestBleAdvCache[key]?.let { c2 ->
                    val bd2 = runCatching { adapter.getRemoteDevice(c2.address) }.getOrNull()
                    if (bd2 != null) { hit = ScanHit(bd2, 0); cachedNonce = c2.nonce }
                }
            }
            attempt++
        }

        if (lastOutcome == Outcome.OK) {
            // hit is non-null here because a failed scan already returned ESP_NOT_FOUND.
            val updated = obj.copy(lastSeenAt = System.currentTimeMillis(), lastSeenRssi = hit!!.rssi)
            Prefs.upsertIncomingBleObject(updated)
            withContext(Dispatchers.Main) {
                notifyGuestFired(updated, obj)
            }
        }
        // Убедиться, что BleScanRegistrar снова активен.
        runCatching { BleScanRegistrar.ensure(ctx) }
        return lastOutcome
    } finally {
        // Runs on every exit after the add succeeded, including the BT_OFF and ESP_NOT_FOUND
        // returns, so later taps are not stuck at BUSY.
        BleFire.inFlightGuest.remove(key)
    }
}
