package com.oblelor.dialer

/**
 * NoOpAction3 — second no-op callback used by DialerApp.
 */
internal object NoOpAction3 : () -> Unit {
    /**
     * Same empty body as NoOpAction; invoking it changes no state.
     */
    override fun invoke() { /* no-op */ }
}
