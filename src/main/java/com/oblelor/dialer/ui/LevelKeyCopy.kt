package com.oblelor.dialer.ui

import com.oblelor.dialer.store.Prefs

private class LevelKeyCopy(private val lv: Level) : (Prefs.GuestTemplate) -> Prefs.GuestTemplate {
    /**
     * Returns a copy where only singlePhoneKey changes and other fields are kept.
     */
    override fun invoke(it: Prefs.GuestTemplate): Prefs.GuestTemplate = it.copy(singlePhoneKey = lv.key)
}
