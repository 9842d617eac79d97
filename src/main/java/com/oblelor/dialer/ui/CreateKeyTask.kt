/*
 * Sends the form's label and selected numbers to Api.keyCreate along with the stored device
 * credentials. It then keeps any returned plain key, resets the form on the main dispatcher and
 * finally calls onChange.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.net.Api
import com.oblelor.dialer.store.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CreateKeyTask(
    private val onChange: () -> Unit,
    private val newKeyLabel: MutableState<String>,
    private val newKeyNumbers: MutableState<Set<Int>>,
    private val openCreate: MutableState<Boolean>,
    private val qrForKeyId: MutableState<Int>,
) {
    suspend fun run() {
        // The !! assertions throw if the device credentials are absent, before any request is
        // sent.
        val did: String = Prefs.deviceId!!
        val sec: String = Prefs.deviceSecret!!
        val label: String = getNewKeyLabel(newKeyLabel)
        val nums: List<Int> = getNewKeyNumbers(newKeyNumbers).toList()
        val r = Api.keyCreate(did, sec, label, nums)
        val k = r.optString("user_key")
        val newId = r.optInt("id")
        // Keep the plain key locally only when the server created one
        if (newId > 0 && k.isNotEmpty()) Prefs.saveKeyPlain(newId, k)
        withContext(Dispatchers.Main) {
            CreateKeyResultUpdate(newId, newKeyLabel, newKeyNumbers, openCreate, qrForKeyId).run()
        }
        // onChange runs only after the form reset has finished, back on the caller's dispatcher.
        onChange()
    }
}
