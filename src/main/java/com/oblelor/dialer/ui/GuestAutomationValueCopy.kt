/*
 * Template update that returns a copy with only combineMode replaced by value.
 */
package com.oblelor.dialer.ui

import com.oblelor.dialer.store.Prefs

internal class GuestAutomationValueCopy(private val value: String) : (Prefs.GuestTemplate) -> Prefs.GuestTemplate {
    override fun invoke(it: Prefs.GuestTemplate) = it.copy(combineMode = value)
}
