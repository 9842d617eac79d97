package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Turning server mode on asks for confirmation first; turning it off is saved right away.
internal class GuestCallWhModeClick(
    private val whServerMode: MutableState<Boolean>,
    private val whWarning: MutableState<Boolean>,
    private val numId: Int,
    private val scope: CoroutineScope,
) : Function0<Unit> {
    override fun invoke() {
        // Branches on the current mode, so each click flips it: off raises the warning, on saves
        // off.
        if (!whServerMode.value) {
            whWarning.value = true
        } else {
            persistWhMode(numId, scope, whServerMode, false)
        }
    }
}
