package com.oblelor.dialer

import com.oblelor.dialer.data.AppState

/** ClearLimitMsg — dismiss action for the limit-reached message; clears AppState.limitReachedMsg. */
internal object ClearLimitMsg : () -> Unit {
    override fun invoke() {
        // Null means there is no limit message; setting it dismisses it.
        AppState.limitReachedMsg.value = null
    }
}
