package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

/** Инвертирует флаг «только нативные» нового ключа. */
internal class NativeOnlyToggle(
    private val newKeyNativeOnly: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // This reads then writes the state, so two quick calls cancel out.
        newKeyNativeOnly.value = !newKeyNativeOnly.value
    }
}
