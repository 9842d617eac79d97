/*
 * Turns the add-key form into a saved guest key, whether it is new or a finished draft. It picks
 * the user key and key id, records BLE sharing and builds the encrypted guest bundle. It then
 * stores the key fields in Prefs, adds or replaces the pending host key and mirrors it into
 * AppState.hostKeys on the main thread. After a bounded sync attempt, it clears the form state and
 * publishes the share URL.
 */
package com.oblelor.dialer.ui

import android.util.Base64
import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.HostKeyInfo
import com.oblelor.dialer.host.HostService
import com.oblelor.dialer.store.Crypto
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.store.Vault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun createGuestKey(
    draftId: Int?,
    selectedIds: List<Int>,
    welcomeText: String,
    effectiveLabel: String,
    selectedBles: List<Int>,
    newKeyNativeOnly: MutableState<Boolean>,
    newKeyLabel: MutableState<String>,
    newKeyWelcome: MutableState<String>,
    newKeyNumbers: MutableState<Set<Int>>,
    newKeyBles: MutableState<Set<Int>>,
    draftKeyId: MutableState<Int?>,
    showAddSheet: MutableState<Boolean>,
    secureShare: MutableState<String?>,
) {
    // A draft with no stored plain key falls back to a freshly generated key.
    val userKey = if (draftId != null) Prefs.getKeyPlain(draftId) ?: Prefs.genUserKey() else Prefs.genUserKey()
    val keyId = draftId ?: Prefs.nextPendingHostKeyId()
    // Every known BLE object gets an explicit flag, so objects deselected on a reused draft are
    // set to false.
    AppState.bleObjects.forEach { b ->
        Prefs.setBleSharedToKey(keyId, b.id, b.id in selectedBles)
    }
    val previousGuestKey = draftId?.let { Prefs.getKeyGuestKey(it) }
    val (bundleKey, bundleCipher) = Vault.buildGuestBundle(
        Vault.GuestBundlePayload(
            numberIds = selectedIds,
            welcome = welcomeText,
            ownerKeyIdForTemplates = keyId,
            kGuestOverride = previousGuestKey,
        )
    )
    Prefs.saveKeyPlain(keyId, userKey)
    Prefs.setKeyGuestKey(keyId, bundleKey)
    Prefs.setOwnerGuestLabel(keyId, effectiveLabel)
    if (welcomeText.isNotBlank()) {
        Prefs.setKeyWelcome(keyId, welcomeText)
    }
    // URL-safe, unpadded, single-line Base64 keeps kGuest usable inside URLs.
    val kGuest = Base64.encodeToString(bundleKey, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    val pending = Prefs.PendingHostKey(
        keyId = keyId,
        userKey = userKey,
        alias = effectiveLabel,
        ownerRecordIds = selectedIds,
        draft = false,
        bundleCipher = bundleCipher,
        kGuest = kGuest,
        nativeOnly = newKeyNativeOnly.value,
    )
    // A new key is appended and a draft's existing entry is replaced.
    if (draftId == null) Prefs.addPendingHostKey(pending) else Prefs.updatePendingHostKey(pending)
    withContext(Dispatchers.Main) {
        // An idx of -1 means the key is not yet listed, so it is added.
        val idx = AppState.hostKeys.indexOfFirst { it.id == keyId }
        val info = HostKeyInfo(
            id = keyId, label = effectiveLabel, numberIds = selectedIds,
            mode = "auto", forceWhenBusy = false, pending = true, userKey = userKey,
        )
        if (idx >= 0) AppState.hostKeys[idx] = info else AppState.hostKeys.add(info)
    }
    // The fragment joins userKey and the encoded bundle key with no separator; browsers do not
    // send fragments to the server.
    val shareUrl = "https://${Prefs.serverHost}/key#$userKey${Crypto.base64UrlEncode(bundleKey)}"
    AppState.activeDraftKeyId.value = null
    // Push pending keys to the host service, giving up after 3 seconds.
    withTimeoutOrNull(3000) { HostService.instance?.syncPendingHostKeys() }
    // The form is reset even when the sync times out or HostService.instance is null.
    withContext(Dispatchers.Main) {
        newKeyLabel.value = ""
        newKeyWelcome.value = ""
        newKeyNumbers.value = emptySet()
        newKeyBles.value = emptySet()
        newKeyNativeOnly.value = false
        draftKeyId.value = null
        showAddSheet.value = false
        secureShare.value = shareUrl
    }
}
