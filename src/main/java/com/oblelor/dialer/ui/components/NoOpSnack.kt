/*
 * Snackbar callback that accepts a message and does nothing.
 */
package com.oblelor.dialer.ui.components

internal object NoOpSnack : (String) -> Unit {
    override fun invoke(it: String) {}
}
