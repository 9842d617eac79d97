/*
 * Writes each Float it receives straight into the shared radius state, with no clamping or
 * rounding.
 */
package com.oblelor.dialer.ui.components

import androidx.compose.runtime.MutableState

internal class RadiusChange(private val radius: MutableState<Float>) : (Float) -> Unit {
    override fun invoke(it: Float) {
        radius.value = it
    }
}
