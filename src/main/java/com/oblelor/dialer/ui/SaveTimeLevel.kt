package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

import com.oblelor.dialer.store.Prefs

internal class SaveTimeLevel(
    private val template: Prefs.GuestTemplate,
    private val bleId: Int?,
    private val keyId: Int,
    private val isIncoming: Boolean,
    private val numId: Int,
    private val refresh: MutableState<Int>,
) : (Level) -> Unit {
    /** Persists a level choice. */
    override fun invoke(lv: Level) {
        // The level is written through saveGuestTemplate as a copy that changes only timeLevel.
        saveGuestTemplate(template, bleId, keyId, isIncoming, numId, refresh, TimeLevelCopy(lv))
    }
}
