/*
 * Renders one small text line inside a column, in the theme's muted onSurfaceVariant color. It
 * uses the guest hint string when isIncoming is true and the plain hint otherwise.
 */
package com.oblelor.dialer.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.oblelor.dialer.R

internal class GuestAutomationConfirmHint(private val isIncoming: Boolean) {
    /**
     * Extension on ColumnScope, so it can only be called inside a Column's content.
     */
    @Composable
    fun ColumnScope.invoke() {
        Text(
            text = stringResource(if (isIncoming) R.string.automation_confirm_hint_guest else R.string.automation_confirm_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
