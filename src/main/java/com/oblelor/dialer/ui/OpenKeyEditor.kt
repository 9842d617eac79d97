/*
 * Opens the key editor by putting the given key into the editing state.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

import com.oblelor.dialer.data.HostKeyInfo

internal class OpenKeyEditor(
    private val k: HostKeyInfo,
    private val editingKey: MutableState<HostKeyInfo?>,
) : () -> Unit {
    override fun invoke() {
        setEditingKey(editingKey, k)
    }
}
