package com.oblelor.dialer.host

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.oblelor.dialer.ble.BleActiveScanner
import com.oblelor.dialer.data.AppState

/**
 * Watchdog BLE-скана по будильнику (см. HostService.scheduleBleScanWatchdog).
 *
 * Поднимает HostService, проверяет свежесть результатов BLE-скана и при
 * необходимости останавливает, перезапускает или поддерживает скан, после
 * чего перепланирует следующий тик.
 */
class BleScanWatchdogReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // Other actions return here without rescheduling the next tick.
        if (intent.action != HostService.WATCHDOG_ACTION) return
        // Самовосстановление сервиса, если он был остановлен.
        try { HostService.start(ctx) } catch (_: Throwable) {}
        try {
            // The newest sighting is taken across both the own and guest lists.
            val lastSeen = AppState.run {
                val own = bleObjects.maxOfOrNull { it.lastSeenAt } ?: 0L
                val guest = guestBleObjects.maxOfOrNull { it.lastSeenAt } ?: 0L
                maxOf(own, guest)
            }
            val hasObjects = AppState.bleObjects.isNotEmpty() || AppState.guestBleObjects.isNotEmpty()
            val now = System.currentTimeMillis()
            // The value is 0 when nothing has been seen. That case is caught by the lastSeen == 0
            // check below.
            val staleMs = if (lastSeen > 0L) now - lastSeen else 0L

            // Если объекты есть, но гейт скана закрыт — останавливаем скан.
            // Иначе — принудительный stop+start, если ни один результат не
            // приходил дольше 45 с.
            val gateOpen = !hasObjects ||
                BleActiveScanner.gateOpen(ctx)

            // The closed-gate case is checked first, so stale results never restart a scan that
            // should be stopped.
            if (hasObjects && !gateOpen) {
                BleActiveScanner.stop()
            } else if (hasObjects && (lastSeen == 0L || staleMs > 45_000L)) {
                // A restart happens when nothing has ever been seen (lastSeen 0) or when the
                // newest result is older than 45 s.
                HostService.instance?.log("BLE alarm-wdg: stale ${staleMs / 1000}s → restart")
                BleActiveScanner.restart(ctx)
            } else if (hasObjects) {
                // Результаты свежие — только убеждаемся, что скан запущен.
                BleActiveScanner.ensure(ctx)
            }
        } catch (_: Throwable) {
        }
        // Перепланируем следующий тик.
        try { HostService.instance?.scheduleBleScanWatchdog() } catch (_: Throwable) {}
    }
}
