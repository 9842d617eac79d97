package com.oblelor.dialer

import com.oblelor.dialer.host.HostService

/** CancelGeoPendingEitherGate — cancel action of EitherGateDialog; cancels the pending geo action, if any. */
internal object CancelGeoPendingEitherGate : () -> Unit {
    override fun invoke() {
        // Does nothing when HostService has no instance or no geoTracker.
        HostService.instance?.geoTracker?.cancelPending()
    }
}
