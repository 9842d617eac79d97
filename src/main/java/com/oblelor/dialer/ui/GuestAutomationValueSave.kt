/*
 * No-argument save callback that hands saveGuestTemplate the captured template, identifiers and
 * refresh state, with GuestAutomationValueCopy writing value into combineMode.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.store.Prefs

internal class GuestAutomationValueSave(
    private val value: String,
    private val t: Prefs.GuestTemplate,
    private val bleId: Int?,
    private val keyId: Int,
    private val isIncoming: Boolean,
    private val numId: Int,
    private val refresh: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        saveGuestTemplate(t, bleId, keyId, isIncoming, numId, refresh, GuestAutomationValueCopy(value))
    }
}
