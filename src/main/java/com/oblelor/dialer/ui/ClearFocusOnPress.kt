/*
 * Press handler that clears the current focus on every press; it ignores the press scope and the
 * offset.
 */
package com.oblelor.dialer.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset

private class ClearFocusOnPress(
    private val focusManager: FocusManager,
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(pressScope: PressGestureScope, offset: Offset) {
        focusManager.clearFocus()
    }
}
