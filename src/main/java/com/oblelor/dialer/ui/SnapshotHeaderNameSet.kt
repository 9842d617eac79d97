/*
 * Click handler that copies the config with authHeader set to v and passes it to
 * snapshotCardUpdate with onChange.
 */
package com.oblelor.dialer.ui

import com.oblelor.dialer.store.Prefs

internal class SnapshotHeaderNameSet(
    private val cfg: Prefs.SnapshotConfig,
    private val v: String,
    private val onChange: (Prefs.SnapshotConfig) -> Unit,
) : () -> Unit {
    override fun invoke() {
        snapshotCardUpdate(onChange, cfg.copy(authHeader = v))
    }
}
