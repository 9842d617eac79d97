package com.oblelor.dialer

/**
 * NoOpAction — no-op callback used by DialerApp.
 */
internal object NoOpAction : () -> Unit {
    /**
     * Empty body: invoking it changes no state and has no effect.
     */
    override fun invoke() { /* no-op */ }
}
