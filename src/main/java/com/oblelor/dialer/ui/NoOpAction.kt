/*
 * Shared, stateless click handler that does nothing, for controls that need a callback.
 */
package com.oblelor.dialer.ui

internal object NoOpAction : () -> Unit {
    override fun invoke(): Unit = Unit
}
