/*
 * Adds a newly created host number to shared app state and saves it. Then it clears the sheet's
 * loading state and passes any device credentials to the callback.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.HostNumberInfo
import com.oblelor.dialer.store.Prefs

internal fun createHostNumber(
    newId: Int, curType: String, curPhone: String, curName: String, curWhMode: String,
    deviceId: Int?,
    onCreated: (Pair<String, String>?) -> Unit,
    loading: MutableState<Boolean>, savingStep: MutableState<String>,
    deviceCreds: MutableState<Pair<String, String>?>,
) {
    // A zero or negative id skips storing, but the loading reset and the callback still run.
    if (newId > 0) {
        // Phone is kept only for call entries; webhookMode only for webhook ones.
        AppState.hostNumbers.add(
            HostNumberInfo(
                newId, if (curType == "call") curPhone else "", curName,
                curType,
                webhookMode = if (curType == "webhook") curWhMode else null,
                deviceId = deviceId,
            )
        )
        // Saves a copy of the whole list, not only the new entry.
        Prefs.saveHostNumbers(AppState.hostNumbers.toList())
    }
    loading.value = false; savingStep.value = ""
    onCreated(deviceCreds.value)
}
