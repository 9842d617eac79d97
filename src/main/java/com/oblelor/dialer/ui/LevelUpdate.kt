/*
 * Template transform that writes the chosen Level's key into geoLevel and copies every other field
 * unchanged.
 */
package com.oblelor.dialer.ui

import com.oblelor.dialer.store.Prefs

internal class LevelUpdate(
    private val lv: Level,
) : (Prefs.GuestTemplate) -> Prefs.GuestTemplate {
    override fun invoke(it: Prefs.GuestTemplate): Prefs.GuestTemplate = it.copy(geoLevel = lv.key)
}
