/*
 * Renders the action strip for one BLE object as a column with a 6dp gap above a full-width row of
 * four evenly spaced icon buttons: edit, owner-auto, info and delete. Each button's click handler
 * is a small action object that writes into a MutableState owned by the caller. Nothing here reads
 * those states back, so the caller decides what each click leads to by watching them. All four
 * handlers are built from the same `b`, so every click refers to the object this row was composed
 * for.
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
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.oblelor.dialer.data.BleObject

/**
 * Declared on AnimatedVisibilityScope, so it can only be called inside an animated-visibility
 * content block.
 */
@Composable
internal fun AnimatedVisibilityScope.BleRowContent(
    b: BleObject,
    editBleId: MutableState<Int>,
    ownerAutoForBle: MutableState<BleObject?>,
    infoBleId: MutableState<Int>,
    deleteBleId: MutableState<Int>
) {
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The edit, info and delete buttons publish `b.id`, while the owner-auto button stores
            // the whole BleObject instead.
            IconButton(onClick = EditBleAction(b, editBleId)) { Icon(Icons.Default.Edit, contentDescription = null) }
            IconButton(onClick = OwnerAutoBleAction(b, ownerAutoForBle)) { Icon(Icons.Default.Person, contentDescription = null) }
            IconButton(onClick = InfoBleAction(b, infoBleId)) { Icon(Icons.Default.Info, contentDescription = null) }
            IconButton(onClick = DeleteBleAction(b, deleteBleId)) { Icon(Icons.Default.Delete, contentDescription = null) }
        }
    }
}
