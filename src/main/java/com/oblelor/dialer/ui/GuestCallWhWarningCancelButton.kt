/*
 * Draws the warning's cancel action as a TextButton. Its click runs GuestCallWhWarningCancel,
 * which only hides the warning, so server mode stays as it was. The caller's content fills the
 * button.
 */
package com.oblelor.dialer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// The button label is supplied by the caller.
internal class GuestCallWhWarningCancelButton(
    private val whWarning: MutableState<Boolean>,
    private val content: @Composable RowScope.() -> Unit,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = GuestCallWhWarningCancel(whWarning),
            content = content,
        )
    }
}
