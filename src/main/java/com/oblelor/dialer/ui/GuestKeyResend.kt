/*
 * Rebuilds key kid's guest bundle from its saved welcome and current numbers, then sends it with
 * keyEdit.
 */
package com.oblelor.dialer.ui

import com.oblelor.dialer.data.HostKeyInfo
import com.oblelor.dialer.net.Api
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.store.Vault

// Best-effort re-upload of the rebuilt guest bundle; failures are silent.
class GuestKeyResend(
    private val kGuestEx: ByteArray, private val key: HostKeyInfo, private val kid: Int,
) {
    suspend operator fun invoke() {
        // A null device id or secret throws inside runCatching, so the upload is skipped with no
        // error shown.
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
