package com.oblelor.dialer.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Closes the rename dialog without saving. */
@Composable
internal fun GuestBleRenameCancelButton(guestBleRenameOpen: MutableState<Boolean>) = TextButton(onClick = { guestBleRenameOpen.value = false }, content = { Text("Cancel") })
