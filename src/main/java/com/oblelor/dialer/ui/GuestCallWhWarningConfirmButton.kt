/*
 * Draws the warning's confirm action as a filled Button. Its click runs GuestCallWhWarningConfirm,
 * which hides the warning and then saves server mode as on, using the same number id, scope and
 * state held here. The caller supplies the label.
 */
package com.oblelor.dialer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// The button label is supplied by the caller.
internal class GuestCallWhWarningConfirmButton(
    private val whWarning: MutableState<Boolean>,
    private val numId: Int,
    private val scope: CoroutineScope,
    private val whServerMode: MutableState<Boolean>,
    private val content: @Composable RowScope.() -> Unit,
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = GuestCallWhWarningConfirm(whWarning, numId, scope, whServerMode),
            content = content,
        )
    }
}
