package com.oblelor.dialer

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.store.Prefs

/**
 * CrashConsentAccept — accept action of the crash consent prompt:
 * sets Prefs.crashConsent = true (opt in to crash reporting),
 * Prefs.crashConsentAsked = true (mark prompt done), and hides the prompt.
 *
 * Captured: showCrashConsentState (MutableState<Boolean>).
 */
internal class CrashConsentAccept(
    private val showCrashConsentState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        Prefs.crashConsent = true
        // Both accept and decline set this flag, so it records that an answer was given.
        Prefs.crashConsentAsked = true
        showCrashConsentState.value = false
    }
}
