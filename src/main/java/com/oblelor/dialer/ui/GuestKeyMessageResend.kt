/*
 * Rebuilds the guest bundle for key kid from its stored welcome and the key's numbers, then
 * uploads it.
 */
package com.oblelor.dialer.ui

import com.oblelor.dialer.data.HostKeyInfo
import com.oblelor.dialer.net.Api
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.store.Vault

class GuestKeyMessageResend(
    private val kGuestEx: ByteArray, private val key: HostKeyInfo, private val kid: Int,
) {
    suspend operator fun invoke() {
        // Exceptions, including null device credentials hitting !!, are caught and dropped.
        runCatching {
            val bundle = Vault.rebuildBundle(
                kGuestEx, key.numberIds, Prefs.getKeyWelcome(kid), kid,
            )
            Api.keyEdit(
                Prefs.deviceId!!, Prefs.deviceSecret!!, kid,
                key.numberIds, bundle = bundle,
            )
        }
    }
}
