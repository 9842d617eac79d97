package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.store.Prefs

internal class GuestAutomationToggle(
    private val t: Prefs.GuestTemplate,
    private val bleId: Int?,
    private val keyId: Int,
    private val isIncoming: Boolean,
    private val numId: Int,
    private val refresh: MutableState<Int>
) : (Boolean) -> Unit {
    /**
     * Saves through GuestAutomationEnabledCopy, so confirmEnabled and requireConfirmation always change
     * together for this rule.
     */
    override fun invoke(en: Boolean) = saveGuestTemplate(t, bleId, keyId, isIncoming, numId, refresh, GuestAutomationEnabledCopy(en))
}
