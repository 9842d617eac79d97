package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

/** Задаёт флаг «только нативные» нового ключа. */
internal class NativeOnlySwitch(
    private val newKeyNativeOnly: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        // The value is set directly, so repeated calls with the same value are harmless.
        newKeyNativeOnly.value = v
    }
}
