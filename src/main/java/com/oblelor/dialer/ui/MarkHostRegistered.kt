/*
 * Sets the registered flag, then reloads any running host service.
 */
package com.oblelor.dialer.ui

import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.host.HostService

suspend fun markHostRegistered() {
    AppState.hostRegistered.value = true
    HostService.instance?.reloadHost()
}
