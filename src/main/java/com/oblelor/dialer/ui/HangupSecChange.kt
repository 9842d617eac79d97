/*
 * Stores each chosen hangup delay, in seconds, in the state the save action reads.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

internal class HangupSecChange(private val hangupSecState: MutableState<Int>) : (Int) -> Unit {
    override fun invoke(it: Int) {
        hangupSecState.value = it
    }
}
