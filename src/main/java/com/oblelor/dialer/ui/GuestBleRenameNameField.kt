/*
 * Edits a name through a single-line, full-width outlined text field bound to caller-owned state.
 */
package com.oblelor.dialer.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Each edit is stored exactly as typed, without trimming.
 */
@Composable
internal fun GuestBleRenameNameField(name: MutableState<String>) = OutlinedTextField(value = name.value, onValueChange = { name.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
