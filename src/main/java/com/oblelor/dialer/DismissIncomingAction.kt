package com.oblelor.dialer

/** DismissIncomingAction — dismisses the incoming message shown by DialerApp. */
internal object DismissIncomingAction : () -> Unit {
    override fun invoke() {
        // A stateless object, so one shared instance serves every call site.
        dismissIncomingMessage()
    }
}
