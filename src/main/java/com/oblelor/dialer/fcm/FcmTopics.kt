package com.oblelor.dialer.fcm

/**
 * Firebase messaging topics. Firebase is a host service these machines lack and the app ships no
 * Firebase client, so there is no subscription to renew: the call says so, and App.onCreate's
 * guard takes it as the failure it is.
 */
object FcmTopics {
    fun resubscribeAll() {
        throw IllegalStateException("Firebase messaging is not available")
    }
}
