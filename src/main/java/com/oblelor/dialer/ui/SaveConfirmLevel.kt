/*
 * Level-row callback for the confirm part. Each pick runs saveGuestTemplate with ConfirmLevelCopy,
 * sharing that function's store choice, refresh bump and bundle rebuild.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.store.Prefs

/**
 * Like SaveLevelKey, but stores the level's key in confirmLevel instead.
 */
internal class SaveConfirmLevel(
    private val t: Prefs.GuestTemplate,
    private val bleId: Int?,
    private val keyId: Int,
    private val isIncoming: Boolean,
    private val numId: Int,
    private val refresh: MutableState<Int>,
) : (Level) -> Unit {
    override fun invoke(lv: Level) {
        // The template captured at composition is the base of the update.
        saveGuestTemplate(t, bleId, keyId, isIncoming, numId, refresh, ConfirmLevelCopy(lv))
    }
}
