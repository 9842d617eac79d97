package com.oblelor.dialer.data

/**
 * An action the phone can perform. Unified
 * across host-own BLE objects and guest keys.
 */
data class Action(
    val key: String,
    val originalLabel: String,
    val phone: String?,
    val source: ActionSource,
    val sourceLabel: String,
    val state: ActionState,
    val numberId: Int,
    val type: String = "call",
    val guestLocalId: Int? = null,
    val hostLastSeen: String? = null,
)
