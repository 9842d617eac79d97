package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.BleObject
import com.oblelor.dialer.store.Prefs

/**
 * Создаёт черновик ключа, отмечает BLE-объект B как общий для него
 * и открывает гостевой шаблон.
 */
internal class BleGuestTemplate(
    private val autoCreateDraft: () -> Int,
    private val b: BleObject,
    private val guestBleTplFor: MutableState<Triple<Int, Int, String>?>,
) : () -> Unit {
    override fun invoke() {
        val keyId = autoCreateDraft()
        // The share flag is written at once, because this path always has a draft key id.
        Prefs.setBleSharedToKey(keyId, b.id, true)
        // A blank label falls back to a fixed title.
        guestBleTplFor.value = Triple(keyId, b.id, b.label.ifBlank { "BLE-объект" })
    }
}
