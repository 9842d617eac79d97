/*
 * Runs a BLE object's action through BleFire.run and turns the outcome into user feedback. Every
 * outcome except BUSY produces a Russian status text. That text is shown under the action's key
 * for 3000 ms with a success or error tone. A matching sound plays and a journal entry is written.
 */
package com.oblelor.dialer.ui

import android.content.Context
import com.oblelor.dialer.R
import com.oblelor.dialer.ble.BleFire
import com.oblelor.dialer.ble.BleSound
import com.oblelor.dialer.data.Action
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.BleObject
import com.oblelor.dialer.data.Journal

/**
 * Wykonuje akcję obiektu BLE: status pod przyciskiem (`setInlineStatus(action.key, ...)`)
 * przez 3000 ms, dźwięk potwierdzenia lub błędu + log do dziennika.
 */
internal suspend fun fireBleObject(ctx: Context, obj: BleObject, action: Action) {
    val outcome = BleFire.run(ctx, obj)
    // BUSY returns before any status, sound or journal entry, so the empty text in the when below
    // is never shown.
    if (outcome == BleFire.Outcome.BUSY) return

    val statusText = when (outcome) {
        // On OK, any stored flag under "o:" plus the object id is removed and picks the open or
        // closed text, so each flag is read once; with no flag the generic text is used.
        BleFire.Outcome.OK -> BleFire.lastBistableOpen.remove("o:${obj.id}")?.let {
            if (it) "Открыто" else "Закрыто"
        } ?: "Сработало"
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

    // Failures append the status in parentheses, e.g. label "Brama" with CONNECT_FAILED logs
    // "Brama (Не удалось подключиться)".
    val logLabel = if (outcome == BleFire.Outcome.OK) action.originalLabel
        else "${action.originalLabel} ($statusText)"
    Journal.log(ctx.getString(R.string.journal_who_me), logLabel, action.key)
}
