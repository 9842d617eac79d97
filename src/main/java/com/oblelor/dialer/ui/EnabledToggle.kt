/*
 * Switch callback that passes the new on or off state as an EnabledUpdate to saveGuestTemplate,
 * along with the template, identifiers and refresh state captured at construction.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.store.Prefs

internal class EnabledToggle(
    private val t: Prefs.GuestTemplate,
    private val bleId: Int?,
    private val keyId: Int,
    private val isIncoming: Boolean,
    private val numId: Int,
    private val refresh: MutableState<Int>,
) : (Boolean) -> Unit {
    override fun invoke(en: Boolean) {
        saveGuestTemplate(t, bleId, keyId, isIncoming, numId, refresh, EnabledUpdate(en))
    }
}
