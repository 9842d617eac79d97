package com.oblelor.dialer

import com.oblelor.dialer.data.AppState

/** ClearForceUpdate — dismiss action of ForceUpdateScreen; clears AppState.forceUpdate. */
internal object ClearForceUpdate : () -> Unit {
    override fun invoke() {
        // Null clears the force-update state; nothing else is reset here.
        AppState.forceUpdate.value = null
    }
}
