/*
 * Each call saves the current value of the shared volume state through Prefs.setAppVolume.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.store.Prefs

internal class SaveVolumeAction(private val volumeState: MutableState<Float>) : () -> Unit {
    override fun invoke() {
        Prefs.setAppVolume(volumeState.value)
    }
}
