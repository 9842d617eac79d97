package com.oblelor.dialer

import com.oblelor.dialer.host.HostService

/** CancelGeoPendingPinGateAlt — second cancel action of PinGateDialog; same body as CancelGeoPendingPinGate. */
internal object CancelGeoPendingPinGateAlt : () -> Unit {
    override fun invoke() {
        // Identical to CancelGeoPendingPinGate; a null service or tracker makes this a no-op.
        HostService.instance?.geoTracker?.cancelPending()
    }
}
