/*
 * A stateless no-op singleton, passed where a row callback is required.
 */
package com.oblelor.dialer.ui

internal object EmptyRowAction : () -> Unit {
    override fun invoke() {}
}
