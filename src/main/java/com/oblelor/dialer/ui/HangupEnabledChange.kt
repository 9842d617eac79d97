/*
 * Writes each toggled value into the hangup flag that the save action later reads.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

internal class HangupEnabledChange(private val hangupEnabledState: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        hangupEnabledState.value = it
    }
}
