package com.oblelor.dialer.ui

import com.oblelor.dialer.store.Prefs

/**
 * Same update as GuestAutomationValueCopy, where only combineMode is replaced.
 */
internal class GuestAutomationNestedValueCopy(private val value: String) : (Prefs.GuestTemplate) -> Prefs.GuestTemplate {
    override fun invoke(it: Prefs.GuestTemplate) = it.copy(combineMode = value)
}
