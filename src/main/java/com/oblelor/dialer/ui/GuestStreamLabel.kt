/*
 * Labels stream st with its stored guest flag for key k.id. For example, st 3 with the flag set
 * gives "3=Y", otherwise "3=N".
 */
package com.oblelor.dialer.ui

import com.oblelor.dialer.data.HostKeyInfo
import com.oblelor.dialer.store.Prefs

internal class GuestStreamLabel(private val k: HostKeyInfo) : (Int) -> CharSequence {
    override fun invoke(st: Int): CharSequence {
        val yes = Prefs.getAllowGuestStream(k.id, st)
        return "$st=${if (yes) "Y" else "N"}"
    }
}
