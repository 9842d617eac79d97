/*
 * Adapts a (Boolean) -> Unit callback into a save of the captured guest template through
 * saveGuestTemplate.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

import com.oblelor.dialer.store.Prefs

internal class AuthEnabledToggle(
    private val template: Prefs.GuestTemplate,
    private val bleId: Int?,
    private val keyId: Int,
    private val isIncoming: Boolean,
    private val numId: Int,
    private val refresh: MutableState<Int>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // The new value travels only inside AuthEnabledCopy; the other arguments stay as given at
        // construction.
        saveGuestTemplate(template, bleId, keyId, isIncoming, numId, refresh, AuthEnabledCopy(enabled))
    }
}
