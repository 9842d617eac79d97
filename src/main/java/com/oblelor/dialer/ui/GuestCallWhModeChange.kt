package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Turning server mode on asks for confirmation first; turning it off is saved right away.
internal class GuestCallWhModeChange(
    private val whWarning: MutableState<Boolean>,
    private val numId: Int,
    private val scope: CoroutineScope,
    private val whServerMode: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        // Uses the requested value, not current state; asking for on only raises the warning,
        // nothing saved yet.
        if (value) {
            whWarning.value = true
        } else {
            persistWhMode(numId, scope, whServerMode, false)
        }
    }
}
