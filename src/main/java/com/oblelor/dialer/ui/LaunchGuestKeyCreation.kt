/*
 * Launches one coroutine that builds a guest bundle, registers a new key on the server with the
 * stored device credentials and, for a positive returned id, copies the source key's local data
 * onto it. The main dispatcher then gets SyncAndNotify with the cloned message, or
 * ShowNetworkErrorSnack if any step throws.
 */
package com.oblelor.dialer.ui

import com.oblelor.dialer.data.HostKeyInfo
import com.oblelor.dialer.net.Api
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.store.Vault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Creates a clone — another guest key with the same numbers and welcome
// message. The bundle and the request are both handled on IO.
internal class LaunchGuestKeyCreation(
    private val scope: CoroutineScope,
    private val k: HostKeyInfo,
    private val snack: (String) -> Unit,
    private val clonedMsg: String,
) : () -> Unit {
    override fun invoke() {
        scope.launch(Dispatchers.IO) {
            try {
                // Blank or whitespace-only labels become "copy"; any other label keeps its text
                // and gets a suffix.
                val cloneLabel = if (k.label.isBlank()) "copy" else "${k.label} (копия)"
                val welcome = Prefs.getKeyWelcome(k.id)
                val payload = Vault.GuestBundlePayload(k.numberIds, welcome, k.id)
                // The URL is kept on the device for the clone, while the token is sent with the
                // create request.
                val (cloneUrl, myToken) = Vault.buildGuestBundle(payload)
                val r = Api.keyCreate(
                    Prefs.deviceId!!, Prefs.deviceSecret!!, cloneLabel,
                    k.numberIds, k.forceWhenBusy, myToken
                )
                // A missing id reads as 0, so nothing is stored locally, yet the success message
                // still runs.
                val cid = r.optInt("id", 0)
                val cUserKey = r.optString("user_key")
                if (cid > 0) {
                    Prefs.copyGuestTemplates(k.id, cid)
                    if (cUserKey.isNotEmpty()) Prefs.saveKeyPlain(cid, cUserKey)
                    Prefs.setKeyGuestKey(cid, cloneUrl)
                    Prefs.setOwnerGuestLabel(cid, cloneLabel)
                }
                withContext(Dispatchers.Main, SyncAndNotify(snack, clonedMsg))
            } catch (e: Throwable) {
                withContext(Dispatchers.Main, ShowNetworkErrorSnack())
            }
        }
    }
}
