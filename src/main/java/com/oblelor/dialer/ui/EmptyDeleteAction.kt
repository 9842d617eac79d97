/*
 * A stateless no-op singleton, passed where a delete callback is required.
 */
package com.oblelor.dialer.ui

internal object EmptyDeleteAction : () -> Unit {
    override fun invoke() {}
}
