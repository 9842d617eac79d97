package com.oblelor.dialer.ui

import com.oblelor.dialer.store.Prefs

internal class WifiLevelCopy(private val lv: Level) : (Prefs.GuestTemplate) -> Prefs.GuestTemplate {
    /**
     * Returns a copy where only wifiLevel changes and other fields stay unchanged.
     */
    override fun invoke(it: Prefs.GuestTemplate): Prefs.GuestTemplate = it.copy(wifiLevel = lv.key)
}
