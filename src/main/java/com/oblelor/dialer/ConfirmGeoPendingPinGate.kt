package com.oblelor.dialer

import com.oblelor.dialer.host.HostService

/** ConfirmGeoPendingPinGate — success action of PinGateDialog; confirms the pending geo action via GeoTracker.confirmPending. */
internal object ConfirmGeoPendingPinGate : () -> Unit {
    override fun invoke() {
        // With no service instance or tracker, the confirmation is dropped without error.
        HostService.instance?.geoTracker?.confirmPending()
    }
}
