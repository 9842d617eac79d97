package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

import com.oblelor.dialer.store.Prefs

internal class SaveTimeEntries(
    private val template: Prefs.GuestTemplate,
    private val bleId: Int?,
    private val keyId: Int,
    private val isIncoming: Boolean,
    private val numId: Int,
    private val refresh: MutableState<Int>,
) : (List<Prefs.TimeEntry>) -> Unit {
    /** Saves the full time-entry list built by [TimeInlineEditor]. */
    override fun invoke(newEntries: List<Prefs.TimeEntry>) {
        // Hands the whole new list to saveGuestTemplate wrapped in TimeEntriesCopy, rather
        // than changing one entry at a time.
        saveGuestTemplate(template, bleId, keyId, isIncoming, numId, refresh, TimeEntriesCopy(newEntries))
    }
}
