package com.oblelor.dialer.ui

import com.oblelor.dialer.store.Prefs

internal class EnabledUpdate(
    private val en: Boolean,
) : kotlin.jvm.functions.Function1<Prefs.GuestTemplate, Prefs.GuestTemplate> {
    /**
     * Returns a copy with only the enabled flag changed; every other field carries over.
     */
    override fun invoke(it: Prefs.GuestTemplate): Prefs.GuestTemplate = it.copy(enabled = en)
}
