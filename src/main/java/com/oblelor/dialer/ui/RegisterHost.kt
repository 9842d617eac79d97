package com.oblelor.dialer.ui

import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.host.HostService

/**
 * Включает host-режим в UI-стейте и просит запущенный HostService
 * перечитать настройки.
 */
private suspend fun registerHost() {
    AppState.hostRegistered.value = true
    // If no HostService instance exists, only the UI flag changes.
    HostService.instance?.reloadHost()
}
