/*
 * Finishes creating a guest key from the add sheet. It snapshots the form state, then, on
 * Dispatchers.IO, reuses the draft id or allocates a new one. It builds the guest bundle and saves
 * it with the label, the welcome and the BLE links. Finally it publishes the encoded blob to
 * secureShare and resets the form. Host registration, when needed, starts in its own separate
 * coroutine.
 */
package com.oblelor.dialer.ui

import android.util.Base64
import androidx.compose.runtime.MutableState
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.store.Vault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class GuestKeyCreateAction(
    private val scope: CoroutineScope,
    private val newKeyLabel: MutableState<String>,
    private val defaultName: String,
    private val newKeyNumbers: MutableState<Set<Int>>,
    private val newKeyWelcome: MutableState<String>,
    private val newKeyBles: MutableState<Set<Int>>,
    private val draftKeyId: MutableState<Int?>,
    private val newKeyNativeOnly: MutableState<Boolean>,
    private val showAddSheet: MutableState<Boolean>,
    private val secureShare: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // A blank label falls back to defaultName.
        val name = newKeyLabel.value.ifBlank { defaultName }

        // Регистрируем хоста до создания гостевого ключа
        if (!Prefs.isHostRegistered()) {
            scope.launch(Dispatchers.IO) { MeshRelayApi.registerHost() }
        }

        // Snapshot state before coroutine
        val selectedNumberIds = newKeyNumbers.value.toList()
        val welcome = newKeyWelcome.value.trim()
        val bleIds = newKeyBles.value.toList()
        val draftId = draftKeyId.value
        scope.launch(Dispatchers.IO) {
            // Черновик обычно уже создан при выборе номеров; если его нет — заводим ключ на лету
            val id = draftId ?: Prefs.nextPendingHostKeyId().also { Prefs.saveKeyPlain(it, Prefs.genUserKey()) }
            // The bundle is rebuilt from the current selection, so changes made after the draft
            // was created are included. The cipher half is discarded here.
            val (blob, _) = Vault.buildGuestBundle(Vault.GuestBundlePayload(
                numberIds = selectedNumberIds,
                welcome = welcome,
                ownerKeyIdForTemplates = id,
            ))
            Prefs.setKeyGuestKey(id, blob)
            Prefs.setOwnerGuestLabel(id, name)
            // Only a welcome that is non-blank after trimming is stored.
            if (welcome.isNotBlank()) Prefs.setKeyWelcome(id, welcome)
            // Сохраняем BLE-привязки
            bleIds.forEach { Prefs.setBleSharedToKey(id, it, true) }

            // Бандл для передачи гостю
            secureShare.value = Base64.encodeToString(blob, Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)

            // Чистим UI
            newKeyLabel.value = ""
            newKeyWelcome.value = ""
            newKeyNumbers.value = emptySet()
            newKeyBles.value = emptySet()
            // Clearing draftKeyId makes the next AutoCreateDraft call create a new draft instead
            // of returning this key.
            draftKeyId.value = null
            newKeyNativeOnly.value = false
            // The sheet is closed last, after the share string and the reset values are in place.
            showAddSheet.value = false
        }
    }
}
