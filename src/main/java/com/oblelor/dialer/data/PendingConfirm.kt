/*
 * Immutable holder pairing a call id with guest and number labels.
 */
package com.oblelor.dialer.data

data class PendingConfirm(val callId: String, val guestLabel: String, val numberLabel: String)
