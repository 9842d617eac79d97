/*
 * Fills the drawing button's content inside the caller's RowScope: an 18dp gesture icon, an 8dp
 * gap, and a label. The label switches to a limit-reached message when the limit flag is true.
 */
package com.oblelor.dialer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Gesture
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Иконка + текст кнопки рисования (текст зависит от лимита). */
internal class CorridorMapDrawButtonLabel(
    private val limit: Boolean,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) = with(rowScope) {
        Icon(Icons.Outlined.Gesture, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        // The limit flag is fixed when the instance is built, so the label changes only when a new
        // instance is built with a different flag.
        Text(if (limit) "Достигнут предел" else "Рисовать маршрут")
    }
}
