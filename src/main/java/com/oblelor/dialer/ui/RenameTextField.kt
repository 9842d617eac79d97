/*
 * Single-line text field that edits the pending label held in the caller's name state.
 */
package com.oblelor.dialer.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun RenameTextField(name: MutableState<String>) {
    // The value is read from the state and written back on every keystroke. The save button
    // therefore trims and saves exactly what is shown.
    OutlinedTextField(
        value = name.value,
        onValueChange = { name.value = it },
        label = { Text("Button label") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}
