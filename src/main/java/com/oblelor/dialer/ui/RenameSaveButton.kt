/*
 * Saves the edited label as a per-action override in Prefs and then closes the rename dialog.
 */
package com.oblelor.dialer.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.store.Prefs

@Composable
internal fun RenameSaveButton(
    actionKey: String,
    renameOpen: MutableState<Boolean>,
    name: MutableState<String>,
) {
    // The input is trimmed first, so "  Home " is saved as "Home". A blank or whitespace-only
    // entry passes null to setLabelOverride. Incrementing the version lets observers of that state
    // recompose.
    Button(onClick = {
        val trimmed = name.value.trim()
        Prefs.setLabelOverride(actionKey, if (trimmed.isBlank()) null else trimmed)
        // Signal that label overrides changed
        AppState.overridesVersion.value++
        renameOpen.value = false
    }) { Text("Save") }
}
