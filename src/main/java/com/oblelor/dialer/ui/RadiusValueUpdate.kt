/*
 * Template transform that sets radiusM to the given value with no clamping and copies every other
 * field unchanged.
 */
package com.oblelor.dialer.ui

import com.oblelor.dialer.store.Prefs

internal class RadiusValueUpdate(
    private val newR: Int,
) : (Prefs.GuestTemplate) -> Prefs.GuestTemplate {
    override fun invoke(it: Prefs.GuestTemplate): Prefs.GuestTemplate = it.copy(radiusM = newR)
}
