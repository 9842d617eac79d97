/*
 * Handles batched BLE scan broadcasts. For each advert carrying manufacturer data under
 * BleCrypto.COMPANY_ID, it first tries the user's own BLE objects by verifying the payload with
 * each owner secret and checking the device id, then falls back to guest objects matched by device
 * id alone. A match refreshes last-seen time, throttled RSSI, nonce cache, battery/sleep info and
 * lock state in Prefs and AppState. When the object is inside its template radius and auto is
 * armed, it disarms it and launches BleFire on a background scope. The arm flag is set again only
 * after the object has been unseen for longer than a gap derived from its advertised sleep
 * interval.
 */
package com.oblelor.dialer.ble

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.oblelor.dialer.R
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.Journal
import com.oblelor.dialer.data.ObjectPosition
import com.oblelor.dialer.data.ObjectState
import com.oblelor.dialer.host.AutoCombine
import com.oblelor.dialer.host.HostService
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.ui.metersToRssi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Принимает пачки результатов BLE-скана: обновляет состояние своих и гостевых
 * BLE-объектов по advert'ам с manufacturer ID 0x00E0 и при входе в зону
 * запускает авто-срабатывание.
 */
class BleScanReceiver : BroadcastReceiver() {
    /**
     * Per-receiver scope for fire jobs; the SupervisorJob keeps one failed fire from cancelling
     * the other jobs launched on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onReceive(ctx: Context, intent: Intent) {
        // From API 33 the typed getter is used, older levels use the deprecated one; a missing
        // extra ends handling at once.
        val results: List<ScanResult> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableArrayListExtra(
                    BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                    ScanResult::class.java,
                ) ?: return
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableArrayListExtra<ScanResult>(
                    BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT
                ) ?: return
            }
        if (results.isEmpty()) return

        // Prefs must be initialised before any of its properties are read below.
        Prefs.init(ctx)
        val myObjects  = Prefs.bleObjects
        // Guest objects from every guest key are flattened into one list, searched later by device
        // id.
        val guestObjs  = Prefs.guestKeys.flatMap { Prefs.getIncomingBleObjects(it.localId) }
        if (myObjects.isEmpty() && guestObjs.isEmpty()) return

        // Если сервис не запущен — журнала нет, логи пропускаются.
        val journal = HostService.instance

        // One timestamp is used for every result in this batch, so all updates from one broadcast
        // share the same lastSeenAt.
        val now = System.currentTimeMillis()
        // Подробный лог — не чаще раза в 30 с: сводка и не больше одной
        // диагностической строки на такой broadcast.
        var verboseLeft = if (now - lastVerboseAt > 30_000) 1 else 0
        if (verboseLeft > 0) {
            lastVerboseAt = now
            journal?.log("BLE receiver: got ${results.size} scan-results, owners=${myObjects.size} guests=${guestObjs.size}")
        }
        for (sr in results) {
            val record = sr.scanRecord ?: continue
            val bytes = record.getManufacturerSpecificData(BleCrypto.COMPANY_ID)
            if (bytes == null) {
                if (verboseLeft > 0) {
                    verboseLeft--
                    // Диагностика: какие manufacturer IDs вообще
                    // пришли в этом scan-record'е.
                    val mfrKeys = buildList {
                        val sm = record.manufacturerSpecificData
                        // Walks the SparseArray by index, formatting each company id as four hex
                        // digits with its payload length.
                        if (sm != null) for (i in 0 until sm.size()) add("0x%04x(len=%d)".format(sm.keyAt(i), sm.valueAt(i)?.size ?: 0))
                    }
                    journal?.log("BLE receiver: no 0x00E0 entry; got companies=[${mfrKeys.joinToString()}] name='${record.deviceName ?: "?"}'")
                }
                continue
            }
            if (verboseLeft > 0) {
                verboseLeft--
                val hex = bytes.joinToString("") { "%02x".format(it) }
                journal?.log("BLE receiver: 0x00E0 payload (${bytes.size} bytes) = $hex")
            }

            // 1) Owner-path: перебираем наши BLE-объекты, ищем тот,
            //    чей секрет и did подходят к advert'у.
            var matched = false
            // The first object whose secret verifies and whose did equals ownerDeviceId wins; the
            // loop then breaks, so later objects are never checked for this advert.
            for (obj in myObjects) {
                val data = BleCrypto.verifyAdvertise(obj.ownerSecret, bytes)
                if (data == null) {
                    if (verboseLeft > 0) {
                        verboseLeft--
                        journal?.log("BLE receiver: verifyAdvertise FAIL for obj.id=${obj.id} (payload len=${bytes.size}) — secret mismatch or wrong format")
                    }
                    continue
                }
                val did = data.did
                // Sleep and battery info are stored per did even when the did later turns out not
                // to match this object; negative values are not stored.
                if (data.sleepIntervalS >= 0) AppState.bleSleepByDid[did] = data.sleepIntervalS
                if (data.batteryPercent >= 0) AppState.bleInfoByDid[did] = AppState.BleAdvInfo(
                    data.batteryPercent, data.statusFlags, data.fwMajor, data.fwMinor,
                    data.hwModel, now,
                )
                // Статус замка по state-байту: бит0 = 1 → open.
                try {
                    // Any exception from key derivation or decoding is swallowed, so a bad state
                    // byte never stops the last-seen and auto-fire steps below.
                    val stateKey = BleCrypto.deriveStateKey(obj.ownerSecret)
                    val b = BleCrypto.decodeStateByte(stateKey, bytes)
                    // Another device's state (an advert signed with this secret under another did) is not this object's.
                    if (b != null && did == obj.ownerDeviceId) {
                        val pos = if ((b and 1) != 0)
                            ObjectPosition.OPEN else ObjectPosition.CLOSED
                        AppState.objectStates[obj.id] = ObjectState(pos, now, ObjectState.Source.BLE)
                    }
                } catch (t: Throwable) {}
                if (did != obj.ownerDeviceId) {
                    if (verboseLeft > 0) {
                        verboseLeft--
                        journal?.log("BLE receiver: HMAC ok but did mismatch: got=0x%08x expected=0x%08x".format(did, obj.ownerDeviceId))
                    }
                    // Verification passed but the did belongs to another device, so the next owned
                    // object is tried.
                    continue
                }
                matched = true
                // lastSeenAt обновляем всегда, а RSSI — не чаще раза в 5 с.
                val freshSeen = now - (rssiTakenAt["b${obj.id}"] ?: 0L)
                // RSSI is refreshed only when 5 s have passed since the last sample or the object
                // was never seen; e.g. sampled at t=0, an advert at t=3000 only moves lastSeenAt,
                // one at t=6000 also takes sr.rssi. The map lives in memory, so after a restart
                // the first advert always samples.
                val updated = if (freshSeen < 5_000L && obj.lastSeenAt > 0L) obj.copy(lastSeenAt = now)
                              else obj.copy(lastSeenAt = now, lastSeenRssi = sr.rssi).also { rssiTakenAt["b${obj.id}"] = now }
                // Nonce из advert'а кэшируем по obj.id вместе с адресом устройства.
                val nonce = BleCrypto.extractNonceFromAdvertise(bytes)
                if (nonce != null) AppState.bleAdvCache[obj.id] = AppState.BleAdvCache(nonce, sr.device.address, now)
                // The updated object is persisted first, then mirrored in AppState.bleObjects,
                // replaced in place or appended if absent.
                Prefs.updateBleObject(updated)
                val i = AppState.bleObjects.indexOfFirst { it.id == obj.id }
                if (i >= 0) AppState.bleObjects[i] = updated else AppState.bleObjects.add(updated)

                val tmpl = Prefs.getBleTemplate(obj.id)
                // With auto disabled only a time sync is attempted; break still ends the owner
                // loop and matched stays true.
                if (!tmpl.bleEnabled) { BleFire.maybeSyncTime(ctx, updated, sr.device.address); break }

                val s = "b${obj.id}"
                // Inside the zone when the throttled RSSI is at or above the threshold
                // metersToRssi gives for the template radius.
                val inOrange = updated.lastSeenRssi >= metersToRssi(tmpl.bleRadiusM)
                // Не видели объект дольше gap'а — снова взводим авто.
                val sleepS = AppState.bleSleepByDid[obj.ownerDeviceId] ?: -1
                val rearmGapMs = rearmGapMs(sleepS)
                // Uses the previous lastSeenAt from obj, not the one just written; e.g. with an
                // advertised sleep of 3 the gap is 20 s, so an object last seen 25 s ago is
                // re-armed.
                val lastSeenAgoMs = now - obj.lastSeenAt
                if (obj.lastSeenAt > 0 && lastSeenAgoMs >= rearmGapMs) {
                    AppState.armedAuto[s] = true
                    AppState.lastOutOfOrangeAt[s] = now
                }
                if (inOrange) {
                    // A missing arm flag counts as armed, so the first in-zone sighting can fire.
                    val armed = AppState.armedAuto[s] ?: true
                    // В режиме «all» авто срабатывает, только если совпали
                    // и остальные условия шаблона.
                    val passesGate = !(tmpl.combineMode == "all" && !AutoCombine.matched(tmpl, s, true))
                    if (armed && !passesGate) {
                        journal?.log("BLE $s inZone armed, но comb=all-гейт закрыт (geo/wifi/time не готовы)")
                    }
                    if (armed && passesGate) {
                        journal?.log("BLE $s AUTO-FIRE (comb=${tmpl.combineMode})")
                        // Disarmed before launching, so further adverts in the zone do not fire
                        // again until the rearm gap has elapsed.
                        AppState.armedAuto[s] = false
                        scope.launch {
                            // The coroutine keeps using updated and the device address captured
                            // from this scan result, after onReceive has moved on.
                            val result = BleFire.run(ctx, updated)
                            if (result == BleFire.Outcome.OK) {
                                AppState.setInlineStatus(s, "Сработало", "success", 4_000L)
                                BleSound.playSuccess(ctx)
                                // Falls back to a fixed label when the journal_who_me string is
                                // blank.
                                val attrR = ctx.getString(R.string.journal_who_me).ifBlank { "Авто" }
                                Journal.log(attrR, obj.label, s)
                            }
                            BleFire.maybeSyncTime(ctx, updated, sr.device.address)
                        }
                        // The fire job does its own time sync, so the sync at the end of the loop
                        // body is skipped here.
                        break
                    }
                }
                BleFire.maybeSyncTime(ctx, updated, sr.device.address)
                break
            }
            if (matched) continue

            // 2) Guest-path: ищем гостевой BLE-объект по did из advert'а.
            val did = BleCrypto.parseAdvertiseDid(bytes) ?: continue
            // When the payload has at least 17 bytes, byte 16 is stored unsigned as the sleep
            // interval for this did.
            if (bytes.size >= 17) AppState.bleSleepByDid[did] = bytes[16].toInt() and 0xff
            val guestObj = guestObjs.firstOrNull { it.ownerDeviceId == did }
            if (guestObj != null) {
                // Key shared by armedAuto, lastOutOfOrangeAt, rssiTakenAt, rearmAt and the inline
                // status for this guest object.
                val s = "gb${guestObj.localKeyId}b${guestObj.bleId}"
                val fresh = guestObj.copy(lastSeenAt = now,
                    lastSeenRssi = if (now - (rssiTakenAt[s] ?: 0L) < 5_000L && guestObj.lastSeenAt > 0) guestObj.lastSeenRssi else sr.rssi.also { rssiTakenAt[s] = now })
                // Кэш nonce для guest-объектов — отдельный ключ
                // по localKeyId:bleId.
                BleCrypto.extractNonceFromAdvertise(bytes)?.let {
                    // Guest nonces go to a separate cache keyed "localKeyId:bleId" rather than by
                    // object id.
                    AppState.guestBleAdvCache["${guestObj.localKeyId}:${guestObj.bleId}"] = AppState.BleAdvCache(it, sr.device.address, now)
                }
                // Persisted and then mirrored in AppState.guestBleObjects, matched on both
                // localKeyId and bleId.
                Prefs.upsertIncomingBleObject(fresh)
                val idx = AppState.guestBleObjects.indexOfFirst { it.localKeyId == guestObj.localKeyId && it.bleId == guestObj.bleId }
                if (idx >= 0) AppState.guestBleObjects[idx] = fresh else AppState.guestBleObjects.add(fresh)
                // Гостям стейт decode'им по их kState, если он есть.
                val kState = guestObj.kState
                if (kState != null) {
                    try {
                        val b = BleCrypto.decodeStateByte(kState, bytes)
                        if (b != null) {
                            val pos = if ((b and 1) != 0) ObjectPosition.OPEN else ObjectPosition.CLOSED
                            // Guest state goes into the same objectStates map as owned objects,
                            // keyed by bleId.
                            AppState.objectStates[guestObj.bleId] = ObjectState(pos, now, ObjectState.Source.BLE)
                        }
                    } catch (t: Throwable) {}
                }

                // Гостевой BLE-шаблон этого объекта; может отсутствовать.
                val gTmpl = Prefs.getIncomingTemplate(guestObj.localKeyId, guestObj.bleId)
                // validUntilSec of 0 or less means no expiry; otherwise the current time in
                // seconds is compared with it.
                val expired = guestObj.validUntilSec > 0L && now / 1000L > guestObj.validUntilSec
                if (expired) {
                    // Пометку «срок истёк» показываем в зоне и не чаще раза в минуту.
                    if (gTmpl != null && gTmpl.bleEnabled) {
                        val farThr = metersToRssi(gTmpl.bleRadiusM)
                        // Uses the raw RSSI of this result; the "$s:expired" entry in rearmAt
                        // holds the next allowed time, limiting the warning to one per minute.
                        if (sr.rssi >= farThr && now >= (AppState.rearmAt["$s:expired"] ?: 0L)) {
                            AppState.rearmAt["$s:expired"] = now + 60_000L
                            AppState.setInlineStatus(s, "Срок доступа истёк", "warning", 5_000L)
                        }
                    }
                }
                // Expired access, a missing template or disabled auto all skip firing and fall
                // through to the time sync.
                if (!expired && gTmpl != null && gTmpl.bleEnabled) {
                    val farThr = metersToRssi(gTmpl.bleRadiusM)
                    val inBleZone = fresh.lastSeenRssi >= farThr
                    val sl = AppState.bleSleepByDid[guestObj.ownerDeviceId] ?: -1
                    val rearm = rearmGapMs(sl)
                    // As on the owner path, the rearm gap comes from the sleep interval last seen
                    // for this did and is compared with the previous lastSeenAt.
                    if (guestObj.lastSeenAt > 0 && now - guestObj.lastSeenAt >= rearm) {
                        AppState.armedAuto[s] = true
                        AppState.lastOutOfOrangeAt[s] = now
                    }
                    if (inBleZone) {
                        val armedNow = AppState.armedAuto[s] ?: true
                        val passesGate = !(gTmpl.combineMode == "all" && !AutoCombine.matched(gTmpl, s, true))
                        if (armedNow && passesGate) {
                            AppState.armedAuto[s] = false
                            scope.launch {
                                val result = BleFire.runGuest(ctx, fresh)
                                if (result == BleFire.Outcome.OK) {
                                    AppState.setInlineStatus(s, "Сработало", "success", 4_000L)
                                    BleSound.playSuccess(ctx)
                                }
                                // Исход (успех или ошибка) сохраняем в Prefs,
                                // затем отправляем накопленные события.
                                Prefs.addPendingBleFireEvent(Prefs.PendingBleFireEvent(
                                    System.currentTimeMillis(),
                                    fresh.localKeyId,
                                    fresh.bleId,
                                    if (result == BleFire.Outcome.OK) "ok" else result.name.lowercase(),
                                    fresh.label,
                                ))
                                // Flushing happens only when a HostService instance exists.
                                HostService.instance?.flushPendingBleFireEvents()
                                BleFire.maybeSyncTimeGuest(ctx, fresh, sr.device.address)
                            }
                            // Skips the time sync below, since the launched job performs it after
                            // the fire.
                            continue
                        }
                    }
                }
                BleFire.maybeSyncTimeGuest(ctx, fresh, sr.device.address)
            }
        }
    }

    companion object {
        /**
         * Upper clamp for the rearm gap and the value used when no sleep interval is known.
         */
        private const val REARM_GAP_FALLBACK_MS = 60_000L

        @Volatile private var lastVerboseAt: Long = 0L

        /** When each lock's RSSI was last taken ("b<id>", "gb<localKeyId>b<bleId>"). */
        private val rssiTakenAt = java.util.concurrent.ConcurrentHashMap<String, Long>()

        /**
         * Gap до повторного взвода авто по интервалу сна маяка:
         * (sleep * 5 + 5) с в пределах 5..60 с; без данных о сне — 60 с.
         */
        internal fun rearmGapMs(advSleepS: Int): Long =
            if (advSleepS >= 0) ((advSleepS * 5L + 5L) * 1000L).coerceIn(5_000L, REARM_GAP_FALLBACK_MS)
            else REARM_GAP_FALLBACK_MS
    }
}
