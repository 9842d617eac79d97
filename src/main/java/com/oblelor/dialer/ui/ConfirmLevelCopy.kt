package com.oblelor.dialer.ui

import com.oblelor.dialer.store.Prefs

internal class ConfirmLevelCopy(private val lv: Level) : (Prefs.GuestTemplate) -> Prefs.GuestTemplate {
    /**
     * Returns a copy where only confirmLevel changes and other fields stay unchanged.
     */
    override fun invoke(it: Prefs.GuestTemplate): Prefs.GuestTemplate = it.copy(confirmLevel = lv.key)
}
