package com.oblelor.dialer.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.oblelor.dialer.ui.theme.errRed
import com.oblelor.dialer.ui.theme.okGreen
import com.oblelor.dialer.ui.theme.warnAmber

/**
 * Bottom status. Color policy:
 *  - bgAmber: surfaceContainer background, text colored by kind
 *    (success green, danger/error red, warning amber, otherwise onSurfaceVariant)
 *  - success: green text on an 18 % green tint
 *  - danger:  white text on filled red
 *  - error:   same as danger
 *  - warning: amber text with 22 % amber tint behind it
 *  - info:    neutral surface tint
 *
 * Whole pill is one Box so a long message wraps inside it.
 */
@Composable
fun AnimatedVisibilityScope.ActionCardStatus(
    inlineStatus: Pair<String, String>?,
    bgAmber: Boolean,
) {
    // A null status still draws the pill, empty and in the neutral info colors, so the space it
    // takes stays the same.
    val (status, kind) = inlineStatus ?: ("" to "info")
    // bgAmber is tested first, so it overrides every kind: the background stays surfaceContainer
    // and only the text color follows the kind.
    val (statusBg, statusTx) = when {
        bgAmber -> MaterialTheme.colorScheme.surfaceContainer to when (kind) {
            "success" -> okGreen
            "danger", "error" -> errRed
            "warning" -> warnAmber
            else -> MaterialTheme.colorScheme.onSurfaceVariant
        }
        // The 18 % green tint sits behind full-strength green text.
        kind == "success" -> okGreen.copy(alpha = 0.18f) to okGreen
        // Danger and error share the filled red with white text. Any unknown kind falls through to
        // the neutral else branch.
        kind == "danger" -> errRed to Color.White
        kind == "error" -> errRed to Color.White
        kind == "warning" -> warnAmber.copy(alpha = 0.22f) to warnAmber
        else -> MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
    }
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 10 dp gap above the status box.
        Spacer(Modifier.height(10.dp))
        // The box fills the width, so a long message wraps inside the rounded pill instead of
        // widening it.
        Box(
            modifier = Modifier
                .fillMaxWidth(1f)
                .clip(RoundedCornerShape(12.dp))
                .background(statusBg)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                status,
                color = statusTx,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
