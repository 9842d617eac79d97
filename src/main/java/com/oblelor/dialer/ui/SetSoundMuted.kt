/*
 * Toggle handler: the switch value is stored inverted, so enabled true saves muted false, then the
 * refresh counter increments.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.store.Prefs

internal class SetSoundMuted(
    private val eventKey: String,
    private val refresh: MutableState<Int>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        Prefs.setEventSoundMuted(eventKey, muted = !enabled)
        refresh.value = refresh.value + 1
    }
}
