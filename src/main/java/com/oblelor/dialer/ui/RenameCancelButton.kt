/*
 * Shows a Cancel text button that closes the rename dialog.
 */
package com.oblelor.dialer.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RenameCancelButton(renameOpen: MutableState<Boolean>) {
    // Only the flag changes, so any typed name is left unsaved.
    TextButton(onClick = { renameOpen.value = false }) { Text("Cancel") }
}
