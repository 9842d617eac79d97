/*
 * Maps a guest template to a copy whose timeLevel is set to level.key, other fields kept.
 */
package com.oblelor.dialer.ui

import com.oblelor.dialer.store.Prefs

internal class TimeLevelCopy(
    private val level: Level,
) : (Prefs.GuestTemplate) -> Prefs.GuestTemplate {
    override fun invoke(it: Prefs.GuestTemplate): Prefs.GuestTemplate = it.copy(timeLevel = level.key)
}
