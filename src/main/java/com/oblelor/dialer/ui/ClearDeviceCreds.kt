/*
 * Callback that dismisses the shown device credentials pair by setting it to null.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

internal class ClearDeviceCreds(private val showDeviceCreds: MutableState<Pair<String, String>?>) : () -> Unit {
    override fun invoke() { showDeviceCreds.value = null }
}
