/*
 * Template update that returns a copy with authLevel set to the chosen level's key.
 */
package com.oblelor.dialer.ui

import com.oblelor.dialer.store.Prefs

internal class GuestAutomationLevelCopy(private val lv: Level) : (Prefs.GuestTemplate) -> Prefs.GuestTemplate {
    override fun invoke(it: Prefs.GuestTemplate) = it.copy(
        authLevel = lv.key
    )
}
