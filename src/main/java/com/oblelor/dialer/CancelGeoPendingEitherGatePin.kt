package com.oblelor.dialer

import com.oblelor.dialer.host.HostService

/**
 * Cancel action of EitherGateDialog's PIN mode; same body as
 * [CancelGeoPendingEitherGate].
 */
internal object CancelGeoPendingEitherGatePin : () -> Unit {
    override fun invoke() {
        // No-op when either HostService.instance or its geoTracker is null.
        HostService.instance?.geoTracker?.cancelPending()
    }
}
