/*
 * Builds a coroutine block that marks the host as registered and reloads the host service. For the
 * call type only, it also requests three phone permissions.
 */
package com.oblelor.dialer.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.host.HostService
import kotlinx.coroutines.CoroutineScope

fun AddObjectSheetHostRegister (curType: String, phonePermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>): suspend CoroutineScope.() -> Unit = {
    AppState.hostRegistered.value = true
    HostService.instance?.reloadHost()
    if (curType == "call") phonePermLauncher.launch(arrayOf(
        Manifest.permission.CALL_PHONE,
        Manifest.permission.ANSWER_PHONE_CALLS,
        Manifest.permission.READ_PHONE_STATE
    ))
}
