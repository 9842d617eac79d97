/*
 * Immutable value for one guest number: only id and label must be given, and a caller changes a
 * field through the data-class copy.
 */
package com.oblelor.dialer.data

/**
 * Defaults are type "call", radius 80, wifiMinMatch 5 and both availability flags true, while
 * deviceId, the time bounds and the shared coordinates stay null.
 */
data class GuestNumberInfo(
    val id: Int,
    val label: String,
    val type: String = "call",
    val deviceId: Int? = null,
    val radius: Int = 80,
    val timeFrom: String? = null,
    val timeTo: String? = null,
    val geoAvailable: Boolean = true,
    val wifiAvailable: Boolean = true,
    val wifiMinMatch: Int = 5,
    val shareLat: Double? = null,
    val shareLon: Double? = null,
    val hasAvatar: Boolean = false
)
