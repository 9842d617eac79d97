/*
 * Renders a text-style button whose click hides a dialog by setting the shared flag to false.
 */
package com.oblelor.dialer.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CloseDialogTextButton(showDialog: MutableState<Boolean>) {
    TextButton(onClick = { showDialog.value = false }, content = { },)
}
