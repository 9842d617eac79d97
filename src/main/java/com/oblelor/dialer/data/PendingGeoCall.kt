/*
 * Immutable call request keyed by actionKey; every field after isGuest has a default, so callers
 * may omit them.
 */
package com.oblelor.dialer.data

data class PendingGeoCall(
    val actionKey:     String,
    val label:         String,
    val isGuest:       Boolean,
    val phone:         String = "",
    val hangupSec:     Int    = -1,
    val guestLocalId:  Int    = 0,
    val guestNumId:    Int    = 0,
    /** Уровень защиты звонка; по умолчанию "auto". */
    val securityLevel: String = "auto",
)
