/*
 * Token input handler; for example " ab\r\ncd " loses its line breaks and outer spaces to become
 * "abcd", saved as authValue.
 */
package com.oblelor.dialer.ui

import com.oblelor.dialer.store.Prefs

internal class SnapshotTokenChange(
    private val cfg: Prefs.SnapshotConfig,
    private val onChange: (Prefs.SnapshotConfig) -> Unit,
) : (String) -> Unit {
    override fun invoke(it: String) {
        snapshotCardUpdate(onChange, cfg.copy(authValue = it.replace("\n", "").replace("\r", "").trim()))
    }
}
