/*
 * Adds or removes the number id in newKeyNumbers. A duplicate add or a missing remove leaves the
 * set unchanged.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.HostNumberInfo

/** Переключает включение номера в новом ключе. */
internal class HostNumberToggle(
    private val n: HostNumberInfo,
    private val newKeyNumbers: MutableState<Set<Int>>,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        // Assigning a new set, rather than changing the old one, lets state readers see the
        // change.
        newKeyNumbers.value =
            if (on) newKeyNumbers.value + n.id
            else newKeyNumbers.value - n.id
    }
}
