/*
 * Saves an edited guest key as a () -> Unit handler. Stream and BLE sharing prefs are written at
 * once. On IO, it reuses or creates the key's guest key, builds the bundle and uploads it. It then
 * notifies device numbers that were added or removed and stores the label and welcome. On Main, it
 * closes the editor and syncs host data. Any failure shows a network error snack.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.R
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.HostKeyInfo
import com.oblelor.dialer.host.HostService
import com.oblelor.dialer.net.Api
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.store.Vault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GuestKeySaveAction(
    private val k: HostKeyInfo,
    private val scope: CoroutineScope,
    private val editNums: MutableState<Set<Int>>,
    private val editLabel: MutableState<String>,
    private val editStream: MutableState<Map<Int, Boolean>>,
    private val editBles: MutableState<Set<Int>>,
    private val editWelcome: MutableState<String>,
    private val editingKey: MutableState<HostKeyInfo?>,
) : () -> Unit {
    override fun invoke() {
        val nums = editNums.value.toList()
        val label = editLabel.value.trim()
        // These prefs are written before the upload, so they persist even if the network step
        // fails.
        for ((id, allowed) in editStream.value) {
            Prefs.setAllowGuestStream(k.id, id, allowed)
        }
        // Every known BLE object gets an explicit true or false, so unchecked objects are cleared.
        for (obj in AppState.bleObjects) {
            Prefs.setBleSharedToKey(k.id, obj.id, obj.id in editBles.value)
        }
        scope.launch(Dispatchers.IO) {
            try {
                val existingKeyGuestKey = Prefs.getKeyGuestKey(k.id)
                val guestKey: ByteArray
                val bundle: String
                // An existing guest key is reused and only the bundle is rebuilt. Otherwise a new
                // key comes from buildGuestBundle.
                if (existingKeyGuestKey != null) {
                    guestKey = existingKeyGuestKey
                    bundle = Vault.rebuildBundle(
                        guestKey, nums,
                        editWelcome.value.trim(), k.id,
                    )
                } else {
                    val result = Vault.buildGuestBundle(
                        Vault.GuestBundlePayload(
                            numberIds = nums,
                            welcome = editWelcome.value.trim(),
                            ownerKeyIdForTemplates = k.id,
                        ),
                    )
                    guestKey = result.first
                    bundle = result.second
                    // This is stored before the upload, so if keyEdit fails, the next save takes
                    // the rebuild branch with this key.
                    Prefs.setKeyGuestKey(k.id, guestKey)
                }
                Api.keyEdit(
                    Prefs.deviceId!!, Prefs.deviceSecret!!,
                    k.id, nums, label, k.forceWhenBusy, bundle,
                )
                val myDid = Prefs.getBleGuestDid(k.id)
                val prevNums = k.numberIds.toSet()
                val newNums = nums.toSet()
                // Only numbers of type "device" get socket messages.
                val deviceNumIds = AppState.hostNumbers
                    .filter { it.type == "device" }
                    .map { it.id }.toSet()
                (prevNums - newNums).filter { it in deviceNumIds }.forEach { numId ->
                    HostService.instance?.sendSocketRevoke(numId, myDid, true)
                }
                (newNums - prevNums).filter { it in deviceNumIds }.forEach { numId ->
                    HostService.instance?.sendSocketRevoke(numId, myDid, false)
                }
                // Label and welcome are saved only after the upload succeeded.
                Prefs.setOwnerGuestLabel(k.id, label)
                Prefs.setKeyWelcome(k.id, editWelcome.value.trim())
                withContext(Dispatchers.Main) {
                    editingKey.value = null
                    HostService.instance?.syncHostData()
                }
            } catch (e: Throwable) {
                // Catches any Throwable. The editor stays open because editingKey is not cleared.
                withContext(Dispatchers.Main) { AppState.errorSnack.value = R.string.network_error }
            }
        }
    }
}
