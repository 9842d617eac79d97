/*
 * Deletes a host number locally at once, then asks the server to delete it on an IO coroutine,
 * resyncing host data if that call fails.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.R
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.HostNumberInfo
import com.oblelor.dialer.host.HostService
import com.oblelor.dialer.net.Api
import com.oblelor.dialer.store.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DeleteNumberAction(
    private val n: HostNumberInfo, private val scope: CoroutineScope,
    private val confirmDeleteNumber: MutableState<HostNumberInfo?>,
) : () -> Unit {
    override fun invoke() {
        // The dialog is closed before any work, so it cannot be confirmed twice.
        val id = n.id; confirmDeleteNumber.value = null
        AppState.hostNumbers.removeAll { it.id == id }
        Prefs.saveHostNumbers(AppState.hostNumbers.toList())
        // Armed entries for host numbers are keyed by "h" plus the id, for example "h42".
        AppState.armedAuto.remove("h$id")
        scope.launch(Dispatchers.IO) {
            try { Api.numberDelete(
                    Prefs.deviceId!!, Prefs.deviceSecret!!, id)
                // The per-number hangup setting and object key are cleared only after the server
                // delete succeeds.
                Prefs.setNumberHangup(id, 0)
                Prefs.removeObjectKey(id)
            }
            catch (e: Throwable) { withContext(Dispatchers.Main) {
                AppState.errorSnack.value = R.string.network_error
                // The number was already removed locally, so resyncing restores whatever the
                // server still holds.
                HostService.instance?.syncHostData() } }
        }
    }
}
