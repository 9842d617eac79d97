package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

import com.oblelor.dialer.data.HostKeyInfo

// Marks the key for delete confirmation.
private class ConfirmDeleteKeyAction(
    private val k: HostKeyInfo,
    private val confirmDeleteKeyDelegate: MutableState<HostKeyInfo?>,
) : () -> Unit {
    override fun invoke() {
        // This only records the key; no deletion happens here.
        confirmDeleteKeyDelegate.value = k
    }
}
