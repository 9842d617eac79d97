/*
 * Renders a row of two icon buttons for one guest BLE object: one sets the rename-open flag, the
 * other publishes the object's ids and title. Both buttons only write to the MutableState holders
 * passed in, so the caller owns that state and reacts to its changes. Content is an extension on
 * AnimatedVisibilityScope, so it can only be called from inside an animated-visibility block.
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
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.oblelor.dialer.data.GuestBleObject

internal class GuestBleRenameRow(
    private val guestBleRenameOpen: MutableState<Boolean>,
    private val gb: GuestBleObject,
    private val guestBleAutoFor: MutableState<Triple<Int?, Int?, String>>,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Keyed on the state holder, so the same handler object is reused across
                // recompositions until a different holder is passed.
                val onRename = remember(guestBleRenameOpen) { OpenGuestBleRenameAction(guestBleRenameOpen) }
                IconButton(onClick = onRename) { Icon(Icons.Filled.Edit, contentDescription = null) }
                // Unlike the rename handler, this one is built anew on every recomposition from
                // the current gb.
                IconButton(onClick = GuestBleAutoForAction(gb = gb, guestBleAutoFor = guestBleAutoFor)) { Icon(Icons.Filled.Autorenew, contentDescription = null) }
            }
        }
    }
}
