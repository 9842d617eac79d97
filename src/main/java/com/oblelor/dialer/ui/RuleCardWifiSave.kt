/*
 * Turns saveGuestTemplate into a callback that takes only a template transform and binds the
 * template, ids, direction and refresh state given at construction.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.store.Prefs

internal class RuleCardWifiSave(
    private val t: Prefs.GuestTemplate,
    private val bleId: Int?,
    private val keyId: Int,
    private val isIncoming: Boolean,
    private val numId: Int,
    private val refresh: MutableState<Int>,
) : ((Prefs.GuestTemplate) -> Prefs.GuestTemplate) -> Unit {
    override fun invoke(block: (Prefs.GuestTemplate) -> Prefs.GuestTemplate) {
        // Every call starts from the same captured t.
        saveGuestTemplate(t, bleId, keyId, isIncoming, numId, refresh, block)
    }
}
