/*
 * Composable navigation bar content that draws up to four tab items, each tied to a fixed index
 * from 0 to 3. Items 0 and 2 appear only when hasActions and hasOwnObjects are true. Items 1 and 3
 * always appear. A click sets userPickedTab to true and then writes the item's index into tab. An
 * item draws as selected when its index equals tab.value.
 */
package com.oblelor.dialer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class NavigationBarContent(
    val hasActions: Boolean,
    val hasOwnObjects: Boolean,
    val tab: MutableState<Int>,
    val userPickedTab: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Indices stay fixed when items are hidden. So with hasActions false, the first visible
        // item still writes 1, not 0.
        if (hasActions) { rowScope.NavigationBarItem(selected = tab.value == 0, onClick = { userPickedTab.value = true; tab.value = 0 }, icon = { Icon(Icons.Filled.Favorite, null) }, label = { Text("Biznes") }) }
        rowScope.NavigationBarItem(selected = tab.value == 1, onClick = { userPickedTab.value = true; tab.value = 1 }, icon = { Icon(Icons.Filled.Person, null) }, label = { Text("Osobiste") })
        if (hasOwnObjects) { rowScope.NavigationBarItem(selected = tab.value == 2, onClick = { userPickedTab.value = true; tab.value = 2 }, icon = { Icon(Icons.Filled.Lock, null) }, label = { Text("Ukryte") }) }
        rowScope.NavigationBarItem(selected = tab.value == 3, onClick = { userPickedTab.value = true; tab.value = 3 }, icon = { Icon(Icons.Filled.Menu, null) }, label = { Text("Menu") })
    }
}
