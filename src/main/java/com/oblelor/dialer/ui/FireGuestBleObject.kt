/*
 * Fires a guest's shared BLE object and gives the same inline status, tone, sound and journal
 * feedback as the owner path. Outcomes are mapped to text case by case, and BUSY again ends the
 * call silently. The journal label comes from the guest's shared label rather than only the
 * action's.
 */
package com.oblelor.dialer.ui

import android.content.Context
import com.oblelor.dialer.R
import com.oblelor.dialer.ble.BleFire
import com.oblelor.dialer.ble.BleSound
import com.oblelor.dialer.data.Action
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.GuestBleObject
import com.oblelor.dialer.data.Journal
import com.oblelor.dialer.host.HostService
import com.oblelor.dialer.store.Prefs

/**
 * Gałąź gościa fire akcji — używa ścieżki `BleFire.runGuest`.
 *
 * Po udanym fire od razu zapisujemy zdarzenie w kolejce
 * (`Prefs.addPendingBleFireEvent`) i, jeśli serwis hosta działa,
 * wywołujemy `flushPendingBleFireEvents`.
 */
internal suspend fun fireGuestBleObject(
    ctx: Context,
    guest: GuestBleObject,
    action: Action,
) {
    val outcome = BleFire.runGuest(ctx, guest)
    // BUSY skips all feedback and queuing, so the empty BUSY text below is never displayed.
    if (outcome == BleFire.Outcome.BUSY) return

    val statusText = when (outcome) {
        // The bistable flag key joins localKeyId and bleId after a "g:" prefix, keeping guest
        // flags apart from owner flags keyed "o:".
        BleFire.Outcome.OK -> BleFire.lastBistableOpen
            .remove("g:${guest.localKeyId}:${guest.bleId}")
            ?.let { if (it) "Открыто" else "Закрыто" }
            ?: "Сработало"
        BleFire.Outcome.BT_OFF -> "Bluetooth выключен"
        BleFire.Outcome.NO_PERMISSION -> "Нет разрешения Bluetooth"
        BleFire.Outcome.ESP_NOT_FOUND -> "Устройство вне зоны доступа"
        BleFire.Outcome.CONNECT_FAILED -> "Не удалось подключиться"
        BleFire.Outcome.SIGNATURE_FAILED -> "Устройство отклонило команду"
        BleFire.Outcome.TOKEN_EXPIRED -> "Срок доступа истёк"
        BleFire.Outcome.ESP_NONCE_STALE -> "Команда устарела, попробуй ещё раз"
        BleFire.Outcome.ESP_REJECTED_SIG -> "Устройство не приняло подпись"
        BleFire.Outcome.BUSY -> ""
    }
    val tone = if (outcome == BleFire.Outcome.OK) "success" else "error"
    AppState.setInlineStatus(action.key, statusText, tone, 3000L)
    if (outcome == BleFire.Outcome.OK) BleSound.playSuccess(ctx) else BleSound.playError(ctx)

    // Label udostępniony gościowi; jeśli pusty, label akcji.
    val logLabel = when {
        // ifBlank also treats a whitespace-only guest label as empty.
        outcome == BleFire.Outcome.OK -> guest.label.ifBlank { action.originalLabel }
        else -> "${guest.label.ifBlank { action.originalLabel }} ($statusText)"
    }
    Journal.log(ctx.getString(R.string.journal_who_me), logLabel, action.key)

    if (outcome == BleFire.Outcome.OK) {
        // The event stores the current wall-clock time in ms, both guest ids, a fixed "ok" result
        // and the raw guest label, which may be blank even when the journal used the action label.
        Prefs.addPendingBleFireEvent(
            Prefs.PendingBleFireEvent(
                System.currentTimeMillis(),
                guest.localKeyId,
                guest.bleId,
                "ok",
                guest.label,
            ),
        )
        // With no HostService instance the flush call is skipped and only the queued event
        // remains.
        HostService.instance?.flushPendingBleFireEvents()
    }
}
