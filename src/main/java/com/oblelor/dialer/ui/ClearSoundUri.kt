/*
 * Clears the event's stored sound URI by passing null, then bumps the refresh counter so
 * composables reading it recompose.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState
import com.oblelor.dialer.store.Prefs

internal class ClearSoundUri(
    private val eventKey: String,
    private val refresh: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        Prefs.setEventSoundUri(eventKey, null)
        refresh.value = refresh.value + 1
    }
}
