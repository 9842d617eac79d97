/*
 * Creates a key draft, then stores the new key id, the number id and the label in callCfgFor.
 * Unlike the BLE handlers, it writes nothing to Prefs.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.HostNumberInfo

/** Создаёт черновик ключа и открывает настройку звонка для номера. */
internal class HostNumberCallConfig(
    private val autoCreateDraft: () -> Int,
    private val n: HostNumberInfo,
    private val callCfgFor: MutableState<Triple<Int, Int, String>?>,
) : () -> Unit {
    override fun invoke() {
        val keyId = autoCreateDraft()
        // Runs after autoCreateDraft, so the key id already exists.
        callCfgFor.value = Triple(keyId, n.id, n.label)
    }
}
