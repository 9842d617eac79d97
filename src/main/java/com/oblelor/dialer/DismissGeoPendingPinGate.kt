package com.oblelor.dialer

import com.oblelor.dialer.host.HostService

/** DismissGeoPendingPinGate — dismiss action of PinGateDialog; same body as CancelGeoPendingPinGate. */
internal object DismissGeoPendingPinGate : () -> Unit {
    override fun invoke() {
        // Identical to CancelGeoPendingPinGate; a null service or tracker makes this a no-op.
        HostService.instance?.geoTracker?.cancelPending()
    }
}
