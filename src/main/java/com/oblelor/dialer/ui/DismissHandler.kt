/*
 * Zero-argument wrapper that forwards each call to the given onDismiss callback.
 */
package com.oblelor.dialer.ui

private class DismissHandler(private val onDismiss: () -> Unit) : () -> Unit {
    override fun invoke() {
        onDismiss()
    }
}
