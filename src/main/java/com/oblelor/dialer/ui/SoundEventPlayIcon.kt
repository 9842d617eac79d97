/*
 * Composable 40 dp play icon with no content description, tinted primary normally or dimmed when
 * muted.
 */
package com.oblelor.dialer.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SoundEventPlayIcon(
    private val muted: Boolean,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Icon(
            Icons.Outlined.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = if (muted) MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
                   else MaterialTheme.colorScheme.primary,
        )
    }
}
