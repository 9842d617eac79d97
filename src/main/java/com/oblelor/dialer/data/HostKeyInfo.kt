/*
 * Holds a host key, the ids of the numbers it covers, its mode string and flags, with both flags
 * false and userKey null by default.
 */
package com.oblelor.dialer.data

data class HostKeyInfo(
    val id: Int,
    val label: String,
    val numberIds: List<Int>,
    val mode: String,
    val forceWhenBusy: Boolean = false,
    val pending: Boolean = false,
    val userKey: String? = null
)
