package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

// Selects the key URL for secure sharing.
internal class SetSecureShareAction(
    private val keyUrl: String,
    private val secureShare: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Compose recomposes every reader of this state after the assignment.
        secureShare.value = keyUrl
    }
}
