/*
 * Composable top bar actions that show a help button and a language picker. The info button
 * appears only while showHelp is false, and pressing it sets showHelp to true. A flag button drawn
 * from the currentFlag resource sets langMenu to true, which opens a dropdown. The dropdown lists
 * every entry of languageList with its name and flag. Picking an entry calls its select with
 * activity and then closes the menu.
 */
package com.oblelor.dialer

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

class TopBarActions(
    val showHelp: MutableState<Boolean>,
    val langMenu: MutableState<Boolean>,
    val currentFlag: Int,
    val activity: Activity
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        if (!showHelp.value) IconButton(onClick = { showHelp.value = true }) { Icon(Icons.Filled.Info, null) }
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(onClick = { langMenu.value = true }) {
                Image(painterResource(currentFlag), null, Modifier.size(20.dp).clip(CircleShape))
            }
            // A dismiss request, such as a tap outside the menu, sets langMenu to false, the same
            // as after a pick.
            DropdownMenu(langMenu.value, { langMenu.value = false }) {
                languageList.forEach { item ->
                    DropdownMenuItem(text = { Text(item.name) }, onClick = {
                        item.select(activity)
                        langMenu.value = false
                    }, leadingIcon = { Image(painterResource(item.flagRes), null, Modifier.size(16.dp).clip(CircleShape)) })
                }
            }
        }
    }
}
