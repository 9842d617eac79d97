/*
 * Runs a confirmed key delete, and also provides the action that asks for that confirmation.
 * Confirming hides the dialog and drops the key from the list at once. It then works on the IO
 * dispatcher to revoke sockets for the key's host-device numbers, revoke the key on the server and
 * clear its local records. Any failure shows a network error and resyncs host data on the main
 * thread.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

import com.oblelor.dialer.R
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.HostKeyInfo
import com.oblelor.dialer.host.HostService
import com.oblelor.dialer.net.Api
import com.oblelor.dialer.store.Prefs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ConfirmDeleteKeyAction(
    private val k: HostKeyInfo,
    private val scope: CoroutineScope,
    private val confirmDeleteKey: MutableState<HostKeyInfo?>,
) : () -> Unit {
    override fun invoke() {
        val kid = k.id
        setConfirmDeleteKey(confirmDeleteKey, null)
        AppState.hostKeys.removeAll(HostKeyIdMatcher(kid))
        // Copied before the launch, so the background work uses the numbers the key had when the
        // delete was confirmed.
        val orphanOwnerIds = k.numberIds.toList()
        val ownerBleDid = Prefs.getBleGuestDid(kid)
        scope.launch(Dispatchers.IO) {
            try {
                val hostOwnerIds =
                    AppState.hostNumbers
                        .filter { it.type == "device" }
                        .map { it.id }
                        .toSet()
                // Only numbers that belong to host devices get a socket revoke.
                orphanOwnerIds
                    .filter { it in hostOwnerIds }
                    .forEach { oid ->
                        HostService.instance?.sendSocketRevoke(oid, ownerBleDid, true)
                    }
                // Throws if the device is not registered, and the catch below turns that into the
                // network error.
                val did = Prefs.deviceId!!
                val dsec = Prefs.deviceSecret!!
                Api.keyRevoke(did, dsec, kid)
                // Read before removal, so the stored plain key can still be used to remove the own
                // key.
                val sel = Prefs.getKeyPlain(kid)
                Prefs.removeKeyPlain(kid)
                Prefs.removeOwnerGuestLabel(kid)
                if (sel != null) Prefs.removeOwnKey(sel)
            } catch (_: Throwable) {
                // The key already left the list before the network calls, so a failure is followed
                // by a host data resync.
                withContext(Dispatchers.Main) {
                    AppState.errorSnack.value = R.string.network_error
                    HostService.instance?.syncHostData()
                }
            }
        }
    }
}

// Marks the key for delete confirmation.
internal class AskDeleteKeyAction(
    private val k: HostKeyInfo,
    private val confirmDeleteKey: MutableState<HostKeyInfo?>,
) : () -> Unit {
    override fun invoke() {
        confirmDeleteKey.value = k
    }
}
