/*
 * Adds a click handler that shows no ripple or press indication.
 */
package com.oblelor.dialer.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

internal fun Modifier.clickableNoRipple(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    composed {
        // Held by remember inside composed, so each element keeps one source across
        // recompositions.
        val src = remember { MutableInteractionSource() }
        clickable(interactionSource = src, indication = null, enabled = enabled, onClick = onClick)
    }
