/*
 * Fills a button row with a location icon, a 6 dp gap and a label whose wording depends on hasGeo.
 */
package com.oblelor.dialer.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.LocateButtonContent(hasGeo: Boolean) {
    Icon(Icons.Outlined.MyLocation, null)
    Spacer(Modifier.width(6.dp))
    // With hasGeo true the text offers to update the stored point; otherwise it offers to capture
    // one at the current place.
    Text(if (hasGeo) "Обновить точку" else "Захватить здесь")
}
