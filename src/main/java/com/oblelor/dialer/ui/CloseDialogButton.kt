/*
 * Renders a Material button, labeled with the localized close string, that hides a dialog by
 * clearing a shared flag.
 */
package com.oblelor.dialer.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.oblelor.dialer.R

@Composable
internal fun CloseDialogButton(showDialog: MutableState<Boolean>) {
    // Writing false recomposes whatever reads showDialog.
    Button(onClick = { showDialog.value = false }, content = { Text(stringResource(R.string.btn_close)) },)
}
