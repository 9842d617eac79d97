/*
 * Draws the chevron that shows whether a section is open, coloured by whether a geo point exists.
 */
package com.oblelor.dialer.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ExpandIcon(hasGeo: Boolean, expanded: MutableState<Boolean>) {
    // Only reads the expanded state; flipping it is left to a caller such as ExpandToggle, and no
    // content description is set.
    Icon(
        if (expanded.value) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
        null,
        tint = if (hasGeo) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
