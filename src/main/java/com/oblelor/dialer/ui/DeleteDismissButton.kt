/*
 * Renders a Cancel text button that closes a delete prompt by writing false into the MutableState
 * that its caller holds and observes.
 */
package com.oblelor.dialer.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DeleteDismissButton(
    private val deleteOpen: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        TextButton(onClick = { deleteOpen.value = false }) {
            Text("Cancel")
        }
    }
}
