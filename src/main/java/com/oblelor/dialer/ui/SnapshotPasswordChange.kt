/*
 * Strips line breaks and outer whitespace from typed input, storing it as authValue on a config
 * copy for snapshotCardUpdate.
 */
package com.oblelor.dialer.ui

import com.oblelor.dialer.store.Prefs

internal class SnapshotPasswordChange(
    private val cfg: Prefs.SnapshotConfig,
    private val onChange: (Prefs.SnapshotConfig) -> Unit,
) : (String) -> Unit {
    override fun invoke(it: String) {
        snapshotCardUpdate(onChange, cfg.copy(authValue = it.replace("\n", "").replace("\r", "").trim()))
    }
}
