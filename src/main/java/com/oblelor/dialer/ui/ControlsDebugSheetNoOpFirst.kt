package com.oblelor.dialer.ui

/**
 * Stateless singleton; pass it wherever a () -> Unit callback must do nothing.
 */
internal object ControlsDebugSheetNoOpFirst : () -> Unit {
    override fun invoke() {}
}
