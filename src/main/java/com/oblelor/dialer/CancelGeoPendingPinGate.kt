package com.oblelor.dialer

import com.oblelor.dialer.host.HostService

/** CancelGeoPendingPinGate — cancel action of PinGateDialog; cancels the pending geo action, if any. */
internal object CancelGeoPendingPinGate : () -> Unit {
    override fun invoke() {
        // Without a service instance or geoTracker, this call is skipped.
        HostService.instance?.geoTracker?.cancelPending()
    }
}
