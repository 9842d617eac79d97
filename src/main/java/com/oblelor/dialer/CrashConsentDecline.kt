package com.oblelor.dialer

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.store.Prefs

/**
 * CrashConsentDecline — decline action of the crash consent prompt:
 * sets Prefs.crashConsent = false, Prefs.crashConsentAsked = true,
 * and hides the prompt.
 *
 * Captured: showCrashConsentState (MutableState<Boolean>).
 */
internal class CrashConsentDecline(
    private val showCrashConsentState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        Prefs.crashConsent = false
        // The order of steps matches CrashConsentAccept; only the crashConsent value differs.
        Prefs.crashConsentAsked = true
        showCrashConsentState.value = false
    }
}
