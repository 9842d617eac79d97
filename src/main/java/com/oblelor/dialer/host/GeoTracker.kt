package com.oblelor.dialer.host

import android.content.Intent
import android.net.Uri
import com.oblelor.dialer.R
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.Journal

/**
 * The service's rule tracker. A rule that is met but asks first sets AppState.pendingGeoCall;
 * DialerApp's gate then confirms it (the call is placed) or cancels it.
 */
class GeoTracker(private val svc: HostService) {
    fun start() {}

    fun stop() {}

    fun cancelPending() {
        AppState.pendingGeoCall.value?.let { svc.log("geo: pending ${it.actionKey} cancelled") }
        AppState.pendingGeoCall.value = null
    }

    /** Places the pending call and journals it. */
    fun confirmPending() {
        val p = AppState.pendingGeoCall.value ?: return
        AppState.pendingGeoCall.value = null
        svc.log("geo: pending ${p.actionKey} confirmed")
        if (p.phone.isNotBlank()) {
            try {
                svc.startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:${p.phone}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Exception) {
                svc.log("geo: call failed ${e.javaClass.simpleName}")
            }
        }
        Journal.log(svc.getString(R.string.journal_who_me), p.label, p.actionKey)
    }
}
