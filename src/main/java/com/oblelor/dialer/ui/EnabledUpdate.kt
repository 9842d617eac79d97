package com.oblelor.dialer.ui

import com.oblelor.dialer.store.Prefs

internal class EnabledUpdate(
    private val en: Boolean,
) : (Prefs.GuestTemplate) -> Prefs.GuestTemplate {
    /**
     * Returns a copy with only the geoEnabled flag changed; every other field carries over.
     */
    override fun invoke(it: Prefs.GuestTemplate): Prefs.GuestTemplate = it.copy(geoEnabled = en)
}
