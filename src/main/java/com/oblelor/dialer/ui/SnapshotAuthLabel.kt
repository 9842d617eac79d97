/*
 * Composable that shows a localized label for the config's auth type.
 */
package com.oblelor.dialer.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.oblelor.dialer.R
import com.oblelor.dialer.store.Prefs

internal class SnapshotAuthLabel(
    private val cfg: Prefs.SnapshotConfig,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // "bearer" and "basic" get their own strings; any other authType value falls back to the
        // header label.
        Text(stringResource(when (cfg.authType) {
            "bearer" -> R.string.snap_auth_bearer_value
            "basic" -> R.string.snap_auth_basic_value
            else -> R.string.snap_auth_header_value
        }))
    }
}
