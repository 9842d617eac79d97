/*
 * Returns a template copy that turns guest auth on or off, setting `authMode` to "pin" if unset
 * when enabling and to null when disabling.
 */
package com.oblelor.dialer.ui

import com.oblelor.dialer.store.Prefs

internal class AuthEnabledCopy(
    private val enabled: Boolean,
) : (Prefs.GuestTemplate) -> Prefs.GuestTemplate {
    override fun invoke(it: Prefs.GuestTemplate): Prefs.GuestTemplate = it.copy(
        authEnabled = enabled,
        authMode = if (enabled) (it.authMode ?: "pin") else null,
    )
}
