package com.oblelor.dialer.ui

import com.oblelor.dialer.store.Prefs

private class EnabledCopy(private val en: Boolean) : (Prefs.GuestTemplate) -> Prefs.GuestTemplate {
    /**
     * Returns a copy where only enabled changes and all other template fields are kept.
     */
    override fun invoke(it: Prefs.GuestTemplate): Prefs.GuestTemplate = it.copy(enabled = en)
}
