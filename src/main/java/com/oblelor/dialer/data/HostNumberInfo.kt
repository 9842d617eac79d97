package com.oblelor.dialer.data

/**
 * One of the owner's own objects as the server lists it. type is "call", "webhook", "device" or
 * "ble"; webhookMode ("phone" or "server") only for webhooks, deviceId only for devices.
 */
data class HostNumberInfo(
    val id: Int,
    val phone: String,
    val label: String,
    val type: String = "call",
    val webhookMode: String? = null,
    val webhookUrl: String? = null,
    val webhookSecret: String? = null,
    val deviceId: Int? = null,
)
