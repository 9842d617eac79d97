/*
 * Click handler for a level choice. It passes saveGuestTemplate the captured template, identifiers
 * and refresh state, with GuestAutomationLevelCopy replacing authLevel.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.store.Prefs

internal class GuestAutomationLevelPick(
    private val t: Prefs.GuestTemplate,
    private val bleId: Int?,
    private val keyId: Int,
    private val isIncoming: Boolean,
    private val numId: Int,
    private val refresh: MutableState<Int>
) : (Level) -> Unit {
    override fun invoke(lv: Level) = saveGuestTemplate(t, bleId, keyId, isIncoming, numId, refresh, GuestAutomationLevelCopy(lv))
}
