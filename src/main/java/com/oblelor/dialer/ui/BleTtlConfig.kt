package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.BleObject
import com.oblelor.dialer.store.Prefs

/**
 * Создаёт черновик ключа, отмечает BLE-объект B как общий для него
 * и открывает настройку TTL.
 */
internal class BleTtlConfig(
    private val autoCreateDraft: () -> Int,
    private val b: BleObject,
    private val bleTtlFor: MutableState<Triple<Int, Int, String>?>,
) : () -> Unit {
    override fun invoke() {
        val keyId = autoCreateDraft()
        // The object is marked shared before the TTL step opens, so the flag stays set even if
        // that step is dismissed.
        Prefs.setBleSharedToKey(keyId, b.id, true)
        // A blank label falls back to a fixed title.
        bleTtlFor.value = Triple(keyId, b.id, b.label.ifBlank { "BLE-объект" })
    }
}
