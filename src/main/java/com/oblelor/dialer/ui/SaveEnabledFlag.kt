package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.store.Prefs

/**
 * Saves the time switch state into the template, and EnabledCopy keeps all other fields
 * unchanged.
 */
internal class SaveEnabledFlag(
    private val t: Prefs.GuestTemplate,
    private val bleId: Int?,
    private val keyId: Int,
    private val isIncoming: Boolean,
    private val numId: Int,
    private val refresh: MutableState<Int>,
) : (Boolean) -> Unit {
    override fun invoke(en: Boolean) {
        saveGuestTemplate(t, bleId, keyId, isIncoming, numId, refresh, EnabledCopy(en))
    }
}
