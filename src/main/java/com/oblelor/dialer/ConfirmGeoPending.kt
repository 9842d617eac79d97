package com.oblelor.dialer

import com.oblelor.dialer.host.HostService

/** ConfirmGeoPending — success action of every geo-call gate; confirms the pending geo action via GeoTracker.confirmPending. */
internal object ConfirmGeoPending : () -> Unit {
    override fun invoke() {
        // With no service instance or tracker, the confirmation is dropped without error.
        HostService.instance?.geoTracker?.confirmPending()
    }
}
