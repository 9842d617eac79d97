package com.oblelor.dialer.ui

import com.oblelor.dialer.store.Prefs

internal class BleRadiusValueUpdate(
    private val r: Int,
) : (Prefs.GuestTemplate) -> Prefs.GuestTemplate {
    /** Replaces only the BLE auto-fire radius. */
    override fun invoke(it: Prefs.GuestTemplate): Prefs.GuestTemplate = it.copy(bleRadiusM = r)
}
