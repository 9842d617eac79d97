/*
 * Template transform that replaces timeEntries with the given list and keeps all other fields.
 */
package com.oblelor.dialer.ui

import com.oblelor.dialer.store.Prefs

internal class TimeEntriesCopy(private val list: List<Prefs.TimeEntry>) : (Prefs.GuestTemplate) -> Prefs.GuestTemplate {
    override fun invoke(it: Prefs.GuestTemplate): Prefs.GuestTemplate = it.copy(timeEntries = list)
}
