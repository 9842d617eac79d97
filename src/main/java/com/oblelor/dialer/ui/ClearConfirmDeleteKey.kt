/*
 * Dismisses the delete confirmation by clearing the key held in the confirmation state.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

import com.oblelor.dialer.data.HostKeyInfo

internal class ClearConfirmDeleteKey(
    private val confirmDeleteKey: MutableState<HostKeyInfo?>,
) : () -> Unit {
    override fun invoke() {
        setConfirmDeleteKey(confirmDeleteKey, null)
    }
}
