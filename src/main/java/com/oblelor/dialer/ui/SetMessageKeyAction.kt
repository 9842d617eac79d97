package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

import com.oblelor.dialer.data.HostKeyInfo

// Selects the key whose message is being edited.
internal class SetMessageKeyAction(
    private val k: HostKeyInfo,
    private val messageKey: MutableState<HostKeyInfo?>,
) : () -> Unit {
    override fun invoke() {
        // The whole key is stored, not only its id, and readers recompose.
        messageKey.value = k
    }
}
