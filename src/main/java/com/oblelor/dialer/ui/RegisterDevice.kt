package com.oblelor.dialer.ui

import com.oblelor.dialer.net.Api
import com.oblelor.dialer.store.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun registerDevice() {
    // Any failure is swallowed; markHostRegistered runs only after both credentials are stored.
    runCatching {
        val body = Api.registerHost("android-host")
        Prefs.deviceId = body.getString("device_id")
        Prefs.deviceSecret = body.getString("device_secret")
        withContext(Dispatchers.Main) { markHostRegistered() }
    }
}
