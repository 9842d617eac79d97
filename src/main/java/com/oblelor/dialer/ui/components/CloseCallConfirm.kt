/*
 * Click handler that closes the call confirmation dialog by clearing its open flag.
 */
package com.oblelor.dialer.ui.components

import androidx.compose.runtime.MutableState

internal class CloseCallConfirm(
    private val confirmOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmOpen.value = false
    }
}
