/*
 * Slider callback that turns a raw float into a whole-second snapshot interval from 0 to 30. The
 * updated config copy goes to snapshotCardUpdate together with onChange.
 */
package com.oblelor.dialer.ui

import com.oblelor.dialer.store.Prefs

internal class SnapshotIntervalChange(
    private val cfg: Prefs.SnapshotConfig,
    private val onChange: (Prefs.SnapshotConfig) -> Unit,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // toInt truncates toward zero before clamping: 2.9 becomes 2, 45 becomes 30.
        snapshotCardUpdate(onChange, cfg.copy(intervalSec = value.toInt().coerceIn(0, 30)))
    }
}
