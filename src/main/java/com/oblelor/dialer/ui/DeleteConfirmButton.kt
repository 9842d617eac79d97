/*
 * Draws the error-coloured confirm button for the delete dialog. Clicking it runs
 * DeleteConfirmAction with the same arguments, which hides the object, resets the override, bumps
 * the counters, shows the message and closes the dialog.
 */
package com.oblelor.dialer.ui

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.oblelor.dialer.data.GuestNumberInfo
import com.oblelor.dialer.data.GuestState

@Composable
internal fun DeleteConfirmButton(
    g: GuestState,
    num: GuestNumberInfo,
    actionKey: String,
    snack: (String) -> Unit,
    removedMsg: String,
    deleteOpen: MutableState<Boolean>
) {
    // The label is fixed to "Delete" while `removedMsg` is passed in, so only the snack text
    // follows the caller's wording.
    Button(
        onClick = DeleteConfirmAction(g, num, actionKey, snack, removedMsg, deleteOpen),
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
        content = { Text("Delete") }
    )
}
