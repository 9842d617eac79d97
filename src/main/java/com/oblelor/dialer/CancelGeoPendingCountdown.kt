package com.oblelor.dialer

import com.oblelor.dialer.host.HostService

/** CancelGeoPendingCountdown — cancel action of GeoCallCountdownDialog; cancels the pending geo action, if any. */
internal object CancelGeoPendingCountdown : () -> Unit {
    override fun invoke() {
        // If the service or tracker is absent, cancelling does nothing.
        HostService.instance?.geoTracker?.cancelPending()
    }
}
