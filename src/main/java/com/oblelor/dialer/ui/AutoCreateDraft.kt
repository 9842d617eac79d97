/*
 * Creates a guest-key draft once and then reuses it. The first call allocates a pending key id,
 * records BLE sharing, builds the guest bundle through Vault, and saves the key, bundle, label and
 * welcome in Prefs. It then registers the draft in the pending list and in AppState.hostKeys.
 * Storing the id in draftKeyId makes every later call return that same id.
 */
package com.oblelor.dialer.ui

import android.util.Base64
import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.HostKeyInfo
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.store.Vault

/** Автосоздание черновика гостевого ключа. Если черновик уже есть —
 *  возвращает его id и второй не создаёт. */
internal class AutoCreateDraft(
    private val draftKeyId: MutableState<Int?>,
    private val newKeyNumbers: MutableState<Set<Int>>,
    private val newKeyLabel: MutableState<String>,
    private val defaultName: String,
    private val newKeyWelcome: MutableState<String>,
    private val newKeyBles: MutableState<Set<Int>>,
    private val newKeyNativeOnly: MutableState<Boolean>
) : () -> Int {
    override fun invoke(): Int {
        // If a draft id is already set, it is returned at once, so repeated calls never create a
        // second key.
        draftKeyId.value.let { if (it != null) return it }
        val selectedNumbers = newKeyNumbers.value.toList()
        // A blank label falls back to defaultName, so a label of "   " is stored as defaultName.
        val name = newKeyLabel.value.ifBlank { defaultName }
        val welcome = newKeyWelcome.value.trim()
        val userKey = Prefs.genUserKey()
        // The id is allocated first because the BLE flags, the bundle template owner and every
        // Prefs record below are keyed by it.
        val id = Prefs.nextPendingHostKeyId()
        // Отмечаем BLE-выключатели ключа до сборки бандла
        AppState.bleObjects.forEach { b ->
            Prefs.setBleSharedToKey(id, b.id, newKeyBles.value.contains(b.id))
        }
        // The bundle is built before anything is saved. Its blob is stored as the guest key, and
        // its cipher is kept only in the pending record.
        val (blob, bundleCipher) = Vault.buildGuestBundle(Vault.GuestBundlePayload(
            numberIds = selectedNumbers,
            welcome   = welcome,
            ownerKeyIdForTemplates = id,
        ))
        Prefs.saveKeyPlain(id, userKey)
        Prefs.setKeyGuestKey(id, blob)
        Prefs.setOwnerGuestLabel(id, name)
        // The welcome is already trimmed, so a whitespace-only welcome is not stored.
        if (welcome.isNotBlank()) Prefs.setKeyWelcome(id, welcome)
        // The stored k_guest uses the same URL-safe Base64 form as the shared one. The bundle
        // cipher returned by buildGuestBundle is kept separately as bundleCipher.
        val kGuest = Base64.encodeToString(blob,
            Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)
        val nativeOnly = newKeyNativeOnly.value
        // The pending record is flagged as a draft and carries the encoded kGuest, the bundle
        // cipher and the native-only choice taken from the form.
        Prefs.addPendingHostKey(Prefs.PendingHostKey(
            keyId          = id,
            userKey        = userKey,
            alias          = name,
            ownerRecordIds = selectedNumbers,
            draft          = true,
            bundleCipher   = bundleCipher,
            kGuest         = kGuest,
            nativeOnly     = nativeOnly,
        ))
        // The key is appended to the in-memory list as well as to Prefs, so the UI can show the
        // draft without reloading.
        AppState.hostKeys += HostKeyInfo(
            id, name, selectedNumbers,
            "auto", false, true, userKey)
        // These two assignments make the early return above take effect and mark this draft as the
        // active one.
        draftKeyId.value = id
        AppState.activeDraftKeyId.value = id
        newKeyBles.value.forEach { Prefs.setBleSharedToKey(id, it, true) }
        return id
    }
}
