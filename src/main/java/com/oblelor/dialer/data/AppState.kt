/*
 * AppState is a process-wide singleton of Compose state that the UI reads and that other code
 * writes, mostly as snapshot lists, maps and values that trigger recomposition. reload fills host
 * numbers, BLE objects, pending keys, guests and the journal from Prefs. computeActions then
 * merges host numbers, host BLE objects, guest BLE objects and guest numbers into one Action list,
 * ordered by Prefs.actionOrder. Online device ids are kept per source under the object's lock, and
 * their union is posted to the main thread, so onlineDevices can lag a call by one main-loop turn.
 */
package com.oblelor.dialer.data

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import com.oblelor.dialer.store.Prefs
import java.util.concurrent.ConcurrentHashMap

object AppState {
    val hostRegistered = mutableStateOf(false)
    val hostNumbers = mutableStateListOf<HostNumberInfo>()
    val hostKeys = mutableStateListOf<HostKeyInfo>()
    val objectStates = mutableStateMapOf<Int, ObjectState>()
    val onlineDevices = mutableStateOf<Set<Int>>(emptySet())
    // Онлайн-устройства по источникам; onlineDevices — их объединение.
    private val onlineBySource = LinkedHashMap<String, Set<Int>>()

    @Synchronized
    private fun recomputeOnline() {
        val union = HashSet<Int>()
        for (s in onlineBySource.values) union.addAll(s)
        // The union is a new set built under the lock, so later edits to onlineBySource never
        // change a value already posted. Posts on the main looper run in the order they were made,
        // so the last recompute wins.
        Handler(Looper.getMainLooper()).post {
            onlineDevices.value = union
        }
    }

    @Synchronized
    fun setOnlineDevices(source: String, ids: Set<Int>) {
        onlineBySource[source] = ids
        recomputeOnline()
    }

    @Synchronized
    fun updateOnlineDevice(source: String, deviceId: Int, online: Boolean) {
        // Edits a copy rather than the stored set, which may be the caller's own set from
        // setOnlineDevices. Example: "a" holds {3} and "b" holds {5}; marking 5 online in "a"
        // stores {3,5}, and marking it offline again leaves 5 in the union because "b" still has
        // it.
        val s = (onlineBySource[source]?.toHashSet() ?: HashSet())
        if (online) s.add(deviceId) else s.remove(deviceId)
        onlineBySource[source] = s
        recomputeOnline()
    }

    val pendingConfirm = mutableStateOf<PendingConfirm?>(null)
    val initialSyncDone = mutableStateOf(false)
    val serverConnected = mutableStateOf(true)
    val guests = mutableStateListOf<GuestState>()
    // BLE-объекты хоста.
    val bleObjects = mutableStateListOf<BleObject>()
    data class BleAdvCache(val nonce: ByteArray?, val address: String, val seenAt: Long)
    /**
     * ConcurrentHashMap rather than snapshot state, so writes here do not trigger recomposition.
     */
    val bleAdvCache = ConcurrentHashMap<Int, BleAdvCache>()
    val bleSleepByDid = mutableStateMapOf<Int, Int>()
    data class BleAdvInfo(val batteryPercent: Int, val statusFlags: Int, val fwMajor: Int, val fwMinor: Int, val hwModel: Int, val updatedAt: Long)
    val bleInfoByDid = mutableStateMapOf<Int, BleAdvInfo>()
    // BLE гостя: ключ — строка, в отличие от host-bleAdvCache.
    val guestBleAdvCache = ConcurrentHashMap<String, BleAdvCache>()
    val guestBleObjects = mutableStateListOf<GuestBleObject>()
    val workingMode = mutableStateOf(false)
    // UI открыт (resumed).
    val appForeground = mutableStateOf(false)
    // Счётчик открытых диалогов редактирования гео.
    val geoEditingCount = mutableStateOf(0)
    // Плашка ошибки. null → не показана.
    val errorSnack = mutableStateOf<Int?>(null)
    val activeDraftKeyId = mutableStateOf<Int?>(null)
    // key → строка статуса и время сброса.
    val inlineStatuses = mutableStateMapOf<String, InlineStatus>()

    /**
     * The expiry is an absolute wall-clock time (now plus ttlMs, 3500 ms by default). A second
     * call with the same key replaces the earlier status.
     */
    fun setInlineStatus(actionKey: String, text: String, level: String, ttlMs: Long = 3500L) {
        inlineStatuses[actionKey] = InlineStatus(text, level, System.currentTimeMillis() + ttlMs)
    }

    val distances = mutableStateMapOf<String, Float>()
    val wifiMatches = mutableStateMapOf<String, Pair<Int, Int>>()
    val armedAuto = mutableStateMapOf<String, Boolean>()
    val rearmAt = mutableStateMapOf<String, Long>()
    val lastOutOfOrangeAt = mutableStateMapOf<String, Long>()
    val geoMatched = mutableStateMapOf<String, Boolean>()
    // Когда объект перестал видеть маяк (ключ → ms).
    val bleOutZoneStartedAt = ConcurrentHashMap<String, Long>()
    // мс запуска сервиса.
    val serviceStartedAt = mutableStateOf(0L)
    val awaitNewEntry = mutableStateMapOf<String, Boolean>()
    val uiTick = mutableStateOf(0L)
    val overridesVersion = mutableStateOf(0)
    // Всплывающее сообщение-результат действия. null = показа нет.
    val incomingMessage = mutableStateOf<IncomingMessage?>(null)
    val messageStatus = mutableStateMapOf<Int, String>()
    val pendingGeoCall = mutableStateOf<PendingGeoCall?>(null)
    val keyJustAdded = mutableStateOf(false)
    val promo = mutableStateOf<PromoData?>(null)
    val journal = mutableStateListOf<JournalEntry>()
    val forceUpdate = mutableStateOf<ForceUpdateInfo?>(null)
    // Лимиты аккаунта; 10/10 по умолчанию.
    var maxNumbers = 10
    var maxKeys = 10
    val limitReachedMsg = mutableStateOf<String?>(null)
    val actionOrderVersion = mutableStateOf(0)
    val pendingWidgetFire = mutableStateOf<String?>(null)
    val pendingClaimCode = mutableStateOf<String?>(null)

    fun computeActions(): List<Action> {
        // Чтение версии подписывает Compose на смену порядка.
        actionOrderVersion.value
        val online = onlineDevices.value
        val list = ArrayList<Action>()
        for (info in hostNumbers) {
            val deviceId = info.deviceId
            // Only "device" numbers with a deviceId can go OFFLINE; every other type is always
            // READY.
            val state = if (info.type == "device" && deviceId != null && !online.contains(deviceId)) ActionState.OFFLINE else ActionState.READY
            list.add(Action("h${info.id}", info.label, info.phone, ActionSource.HOST_OWN, "Мой", state, info.id, info.type))
        }
        val now = System.currentTimeMillis()
        // BLE-объект готов, если виден последние 10 с.
        for (obj in bleObjects) {
            // lastSeenAt of 0 means never seen. Seen 9999 ms ago counts as READY; seen 10000 ms
            // ago counts as OFFLINE.
            val seen = obj.lastSeenAt > 0L && now - obj.lastSeenAt < 10000L
            val state = if (seen) ActionState.READY else ActionState.OFFLINE
            list.add(Action("b${obj.id}", obj.label, null, ActionSource.HOST_OWN, "Мой", state, obj.id, "ble"))
        }
        for (obj in guestBleObjects) {
            val guest = guests.firstOrNull { it.localId == obj.localKeyId }
            val seen = obj.lastSeenAt > 0L && now - obj.lastSeenAt < 10000L
            // validUntilSec is in seconds, and a value of 0 or less means no expiry.
            val expired = obj.validUntilSec > 0L && System.currentTimeMillis() / 1000 > obj.validUntilSec
            val state = if (seen && !expired) ActionState.READY else ActionState.OFFLINE
            // Key form "gb<localKeyId>b<bleId>". The host label falls back to "" when no guest has
            // that localId.
            list.add(Action("gb${obj.localKeyId}b${obj.bleId}", obj.label, null, ActionSource.GUEST, guest?.hostLabel ?: "", state, obj.bleId, "ble", obj.localKeyId))
        }
        for (guest in guests) {
            for (info in guest.numbers) {
                if (!Prefs.isIncomingObjectHidden(guest.localId, info.id)) {
                    val deviceId = info.deviceId
                    // Device numbers follow the live online set; other numbers take the guest's
                    // own state.
                    val state = if (info.type == "device" && deviceId != null) {
                        if (online.contains(deviceId)) ActionState.READY else ActionState.OFFLINE
                    } else {
                        guest.state
                    }
                    list.add(Action("g${guest.localId}n${info.id}", info.label, null, ActionSource.GUEST, guest.hostLabel, state, info.id, info.type, guest.localId, guest.hostLastSeen))
                }
            }
        }
        // Сначала действия в сохранённом порядке, затем остальные.
        val order = Prefs.actionOrder
        // Example: with order ["b2","h1"] and actions h1, h3, b2, the result is b2, h1, h3. Stored
        // keys that match no current action are skipped.
        val byKey = list.associateBy { it.key }
        val result = order.mapNotNull { byKey[it] }.toMutableList()
        val placed = result.map { it.key }.toSet()
        result.addAll(list.filter { it.key !in placed })
        return result
    }

    /** Fills the lists from Prefs (the service's sync refreshes them from the server later). */
    fun reload() {
        // Guests are rebuilt as READY. Host keys with pending set to false are kept; only pending
        // ones are replaced from Prefs.
        hostRegistered.value = Prefs.isHostRegistered
        hostNumbers.clear(); hostNumbers.addAll(Prefs.getHostNumbers())
        bleObjects.clear(); bleObjects.addAll(Prefs.bleObjects)
        val pending = Prefs.getPendingHostKeys().map { HostKeyInfo(it.keyId, it.alias, it.ownerRecordIds, "auto", false, true, it.userKey) }
        hostKeys.removeAll { it.pending }; hostKeys.addAll(pending)
        val keys = Prefs.guestKeys
        guests.clear(); guests.addAll(keys.map { GuestState(it.localId, it.hostLabel, ActionState.READY, Prefs.getIncomingNumbers(it.localId)) })
        guestBleObjects.clear(); guestBleObjects.addAll(keys.flatMap { Prefs.getIncomingBleObjects(it.localId) })
        journal.clear(); journal.addAll(Prefs.getJournal())
        // Bumping the version makes composables that read computeActions rebuild with the new
        // lists.
        actionOrderVersion.value++
    }

    fun needsServer(): Boolean {
        // The server is needed if any keys, guests, guest BLE objects or issued keys exist, or if
        // any host number uses server webhooks or is a device.
        if (hostKeys.isNotEmpty() || guests.isNotEmpty() || guestBleObjects.isNotEmpty() || Prefs.hasIssuedKeys) return true
        return hostNumbers.any { it.webhookMode == "server" || it.type == "device" }
    }

    fun upsertGuest(g: GuestState) {
        val i = guests.indexOfFirst { it.localId == g.localId }
        // Replaces the guest in place so its list position is kept; otherwise appends.
        if (i >= 0) guests[i] = g else guests.add(g)
    }

    fun removeGuest(localId: Int) {
        val i = guests.indexOfFirst { it.localId == localId }
        if (i >= 0) guests.removeAt(i)
        // Also drops that guest's BLE objects, even when no guest entry matched.
        guestBleObjects.removeAll { it.localKeyId == localId }
    }
}
