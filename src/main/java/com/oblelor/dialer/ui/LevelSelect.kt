/*
 * Callback for choosing a Level that stores it through saveGuestTemplate as a LevelUpdate, using
 * the template and identifiers captured at construction.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.store.Prefs

internal class LevelSelect(
    private val t: Prefs.GuestTemplate,
    private val bleId: Int?,
    private val keyId: Int,
    private val isIncoming: Boolean,
    private val numId: Int,
    private val refresh: MutableState<Int>,
) : (Level) -> Unit {
    override fun invoke(lv: Level) {
        saveGuestTemplate(t, bleId, keyId, isIncoming, numId, refresh, LevelUpdate(lv))
    }
}
