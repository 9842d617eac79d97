/*
 * Lays out the three action icons for one guest number: rename, auto, and delete. Each button only
 * writes a shared MutableState owned by the caller. The caller's code then reacts, opening the
 * rename dialog, the delete confirmation, or the auto handling for the Triple. Nothing here reads
 * those states back or clears them.
 */
package com.oblelor.dialer.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.oblelor.dialer.data.GuestNumberInfo
import com.oblelor.dialer.data.GuestState


/**
 * The AnimatedVisibilityScope receiver means this can only be called from inside
 * AnimatedVisibility content.
 */
@Composable
internal fun AnimatedVisibilityScope.RenameDeleteActions(
    renameOpen: MutableState<Boolean>,
    deleteOpen: MutableState<Boolean>,
    g: GuestState,
    num: GuestNumberInfo,
    guestAutoFor: MutableState<Triple<Int, Int, String>?>,
) {
    // SpaceEvenly with fillMaxWidth spreads the three icons evenly across the full row width.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = { renameOpen.value = true }) {
            Icon(Icons.Filled.Edit, contentDescription = null)
        }
        // Stores a new non-null Triple of the guest's localId, the number's id and its label. This
        // marks which number the auto action targets.
        IconButton(onClick = { guestAutoFor.value = Triple(g.localId, num.id, num.label) }) {
            Icon(Icons.Filled.Autorenew, contentDescription = null)
        }
        // Only raises the flag; any deletion happens wherever deleteOpen is observed.
        IconButton(onClick = { deleteOpen.value = true }) {
            Icon(Icons.Filled.Delete, contentDescription = null)
        }
    }
}
