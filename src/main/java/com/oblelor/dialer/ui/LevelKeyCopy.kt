package com.oblelor.dialer.ui

import com.oblelor.dialer.store.Prefs

internal class LevelKeyCopy(private val lv: Level) : (Prefs.GuestTemplate) -> Prefs.GuestTemplate {
    /**
     * Returns a copy where only combineLevel changes and other fields are kept.
     */
    override fun invoke(it: Prefs.GuestTemplate): Prefs.GuestTemplate = it.copy(combineLevel = lv.key)
}
