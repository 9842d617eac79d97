/*
 * Creates a key draft, then stores the key id, the number id and the label in guestTplFor. No
 * share flag is written to Prefs.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.HostNumberInfo

/** Создаёт черновик ключа и открывает гостевой шаблон для номера. */
internal class HostNumberGuestTemplate(
    private val autoCreateDraft: () -> Int,
    private val n: HostNumberInfo,
    private val guestTplFor: MutableState<Triple<Int, Int, String>?>,
) : () -> Unit {
    override fun invoke() {
        val keyId = autoCreateDraft()
        // Runs after autoCreateDraft, so the key id already exists.
        guestTplFor.value = Triple(keyId, n.id, n.label)
    }
}
