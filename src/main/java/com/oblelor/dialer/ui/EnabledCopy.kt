package com.oblelor.dialer.ui

import com.oblelor.dialer.store.Prefs

internal class EnabledCopy(private val en: Boolean) : (Prefs.GuestTemplate) -> Prefs.GuestTemplate {
    /**
     * Returns a copy where only timeEnabled changes and all other template fields are kept.
     */
    override fun invoke(it: Prefs.GuestTemplate): Prefs.GuestTemplate = it.copy(timeEnabled = en)
}
