package com.oblelor.dialer.ui

import com.oblelor.dialer.store.Prefs

/**
 * Enabling confirmation also requires it, and disabling clears both flags.
 */
internal class GuestAutomationEnabledCopy(private val en: Boolean) : (Prefs.GuestTemplate) -> Prefs.GuestTemplate {
    override fun invoke(c: Prefs.GuestTemplate) = c.copy(confirmEnabled = en, requireConfirmation = en)
}
