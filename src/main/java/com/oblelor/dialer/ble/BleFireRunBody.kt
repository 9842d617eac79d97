package com.oblelor.dialer.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.BleObject
import com.oblelor.dialer.host.HostService
import com.oblelor.dialer.store.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Тело `BleFire.run` в виде именованного suspend-метода: single-flight дедуп по obj.id,
 * поиск устройства (кэш адвертисмента или scan) и серия fire-попыток.
 */
internal class BleFireRunBody(
    private val obj: BleObject,
    private val ctx: Context,
    private val timeSyncMs: Long?,
) {
    suspend fun execute(): BleFire.Outcome {
        // Single-flight по obj.id: если fire для объекта уже в полёте — ставим
        // restart-request и выходим с BUSY. Иначе резервируем obj.id и гарантируем
        // release в finally по всем выходам из runAttempts.
        if (!BleFire.inFlightOwner.add(obj.id)) {
            // A second call for the same obj.id only sets this flag and returns BUSY. The running
            // loop takes the flag once, after a failed attempt, and may restart the series.
            BleFire.restartRequestedOwner[obj.id] = true
            HostService.instance?.log("BLE fire: dedup obj.id=${obj.id} (в полёте) — restart-request set")
            return BleFire.Outcome.BUSY
        }
        // Clears a flag left over from an earlier run, so the new run does not restart because of
        // it.
        BleFire.restartRequestedOwner.remove(obj.id)
        try {
            return runAttempts()
        } finally {
            // Release happens on every exit, including exceptions and cancellation. Without it,
            // every later call for this obj.id would return BUSY.
            BleFire.inFlightOwner.remove(obj.id)
        }
    }

    private suspend fun runAttempts(): BleFire.Outcome {
        val bm = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = bm.adapter
        // This return and the ESP_NOT_FOUND one below skip BleScanRegistrar.ensure at the end.
        if (adapter == null || !adapter.isEnabled) return BleFire.Outcome.BT_OFF

        // Fast-path: если кэш адвертисмента по obj.id свежий (<10 с по seenAt) —
        // сразу делаем fire по адресу из кэша, без scan.
        val cache = AppState.bleAdvCache[obj.id]
        // BluetoothAdapter.getRemoteDevice(...) при битом MAC кидает исключение —
        // тогда fast-path тихо уходит в scan ниже.
        val cachedDevice: BluetoothDevice? =
            cache?.takeIf { System.currentTimeMillis() - it.seenAt < 10_000L }
                ?.let { runCatching { adapter.getRemoteDevice(it.address) }.getOrNull() }
        // nonce из кэша адвертисмента для GATT-handshake
        var cachedNonce: ByteArray? = null
        var hit: BleFire.ScanHit
        if (cache != null && cachedDevice != null) {
            // A cached hit has rssi 0, so a fast-path success stores lastSeenRssi = 0.
            hit = BleFire.ScanHit(cachedDevice, rssi = 0)
            cachedNonce = cache.nonce
            HostService.instance?.log("BLE fire: fast-path using cached adv addr=${cache.address} age=${System.currentTimeMillis() - cache.seenAt}ms")
        } else {
            // Fallback на scan.
            val scanned = BleFire.scanForObject(adapter, obj)
            if (scanned == null) {
                return BleFire.Outcome.ESP_NOT_FOUND
            }
            hit = scanned
        }
        // Первый найденный hit: его rssi пишется в объект при успехе.
        val firstHit = hit

        // До maxAttempts fire-попыток и не более maxRestarts рестартов по повторному тапу.
        // Между попытками — пауза; на 2-й и 4-й попытке адрес перепроверяется scan'ом,
        // иначе пробуем адрес из bleAdvCache.
        val maxRestarts = 1
        var restarts = 0
        val maxAttempts = 5
        var attempt = 1
        var outcome = BleFire.Outcome.CONNECT_FAILED
        while (attempt <= maxAttempts) {
            HostService.instance?.log("BLE fire: attempt=$attempt rssi=${hit.rssi} cachedNonce=${cachedNonce != null}")
            outcome = BleFire.doFire(ctx, hit, obj, timeSyncMs, cachedNonce)
            HostService.instance?.log("BLE fire: attempt=$attempt result=$outcome")
            if (outcome == BleFire.Outcome.OK) break

            // Повторный тап во время полёта запросил рестарт серии попыток?
            val tapRequestedRestart = BleFire.restartRequestedOwner.remove(obj.id) == true
            if (tapRequestedRestart && restarts < maxRestarts) {
                restarts++
                HostService.instance?.log("BLE fire: restart по новому тапу (restart $restarts/$maxRestarts), attempt=1")
                // Пауза 400 мс перед пересканированием.
                delay(400)
                val rescanned = BleFire.scanForObject(adapter, obj)
                if (rescanned != null) {
                    hit = rescanned
                    // If the rescan finds nothing, the previous hit and nonce are kept.
                    cachedNonce = AppState.bleAdvCache[obj.id]?.nonce
                }
                // A restart resets attempt without using one of the 5 attempts. With maxRestarts =
                // 1 this allows at most 10 doFire calls in total.
                attempt = 1
                continue
            }

            // No pause after the 5th attempt, so a full series waits 4 × 2 s between attempts.
            if (attempt < maxAttempts) {
                // Короткая пауза между попытками.
                delay(2000)
                // The rescan runs after the 2nd and 4th failures. If it finds nothing, the cache
                // hint below is tried.
                if (attempt == 2 || attempt == 4) {
                    val rescanned = BleFire.scanForObject(adapter, obj)
                    if (rescanned != null) {
                        hit = rescanned
                        cachedNonce = AppState.bleAdvCache[obj.id]?.nonce
                        // continue skips the increment at the end of the loop, so attempt is
                        // advanced here.
                        attempt++
                        continue
                    }
                }
                // Иначе — адрес из bleAdvCache как хинт: устройство могло появиться
                // в эфире между scan-попытками.
                val rc = AppState.bleAdvCache[obj.id]
                if (rc != null) {
                    // getRemoteDevice при битом MAC кидает исключение — тогда адрес не меняем.
                    val resolved = runCatching { adapter.getRemoteDevice(rc.address) }.getOrNull()
                    if (resolved != null) {
                        hit = BleFire.ScanHit(resolved, rssi = 0)
                        cachedNonce = rc.nonce
                        attempt++
                        continue
                    }
                }
            }
            attempt++
        }
        if (outcome == BleFire.Outcome.OK) {
            // Обновляем lastSeenAt + lastSeenRssi объекта в Prefs, затем — обработка на Main.
            val updated = obj.copy(lastSeenAt = System.currentTimeMillis(), lastSeenRssi = firstHit.rssi)
            Prefs.updateBleObject(updated)
            withContext(Dispatchers.Main) {
                notifyOwnerFired(updated, obj)
            }
        }
        // После fire — убедиться, что фоновый scan зарегистрирован; ошибки игнорируются.
        try { BleScanRegistrar.ensure(ctx) } catch (_: Throwable) {}
        return outcome
    }
}
