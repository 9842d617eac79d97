/*
 * Click handler that only sets the shared rename-open flag to true; it never resets it.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

internal class OpenGuestBleRenameAction(
    private val guestBleRenameOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        guestBleRenameOpen.value = true
    }
}
