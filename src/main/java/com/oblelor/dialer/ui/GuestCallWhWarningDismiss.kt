/*
 * Hides the warning on dismiss by clearing whWarning; whServerMode is neither changed nor saved.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

internal class GuestCallWhWarningDismiss(
    private val whWarning: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        whWarning.value = false
    }
}
