/*
 * Switches the map into marker-moving mode: it sets the shared relocate flag and then increments
 * the version counter, so readers of either state recompose.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Перевести карту в режим перемещения метки. */
internal class CorridorMapRelocate(
    private val relocateDelegate: MutableState<Boolean>,
    private val versionDelegate: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        isRelocating = true
        redraw()
    }

    private var isRelocating: Boolean
        get() = relocateDelegate.value
        set(v) { relocateDelegate.value = v }

    private fun redraw() {
        versionDelegate.intValue++
    }
}
