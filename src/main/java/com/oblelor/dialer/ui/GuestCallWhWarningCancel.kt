/*
 * Hides the server-mode warning by clearing whWarning, leaving whServerMode unchanged and nothing
 * saved.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

internal class GuestCallWhWarningCancel(
    private val whWarning: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        whWarning.value = false
    }
}
