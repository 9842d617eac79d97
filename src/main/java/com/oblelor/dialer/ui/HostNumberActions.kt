/*
 * Draws the action bar for one host number: a small top gap, then Edit, Auto and Delete icon
 * buttons spread evenly across the width. The buttons do no work themselves. Each one writes into
 * a MutableState owned by the caller, which reacts on its next recomposition. Edit stores only the
 * number's id, while Auto and Delete store the whole HostNumberInfo.
 */
package com.oblelor.dialer.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.oblelor.dialer.data.HostNumberInfo

internal class HostNumberActions(
    private val n: HostNumberInfo,
    private val editNumberId: MutableState<Int?>,
    private val ownerAutoForNum: MutableState<HostNumberInfo?>,
    private val confirmDeleteNumber: MutableState<HostNumberInfo?>,
) {

    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        with(scope) {
            Column {
                // Keeps a 6 dp gap above the button row.
                Spacer(Modifier.height(6.dp))

                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Stores the id rather than the object, so the edit selection is keyed by
                    // n.id.
                    IconButton(onClick = { editNumberId.value = n.id }) {
                        Icon(Icons.Default.Edit, contentDescription = "Edit")
                    }

                    IconButton(onClick = { ownerAutoForNum.value = n }) {
                        Icon(Icons.Default.Star, contentDescription = "Auto for this")
                    }

                    // This only marks n as awaiting confirmation; nothing is deleted here.
                    IconButton(onClick = { confirmDeleteNumber.value = n }) {
                        Icon(Icons.Default.Delete, contentDescription = "Delete")
                    }
                }
            }
        }
    }
}
