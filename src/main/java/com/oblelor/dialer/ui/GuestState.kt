/*
 * Lists the six states a guest connection can be in, from disconnected to online.
 */
package com.oblelor.dialer.ui

private enum class GuestState {
    DISCONNECTED,
    CONNECTING,
    AUTH_FAIL,
    NO_LOCATION,
    HOST_OFFLINE,
    ONLINE,
}
