package com.oblelor.dialer.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.store.Prefs

/** Saves the trimmed name as the action's label override (a blank name clears it), bumps the overrides version and closes the rename dialog. */
@Composable
internal fun GuestBleRenameSaveButton(actionKey: String, guestBleRenameOpen: MutableState<Boolean>, name: MutableState<String>) = Button(onClick = { Prefs.setLabelOverride(actionKey, name.value.trim().ifBlank { null }); AppState.overridesVersion.value++; guestBleRenameOpen.value = false }, content = { Text("Save") })
