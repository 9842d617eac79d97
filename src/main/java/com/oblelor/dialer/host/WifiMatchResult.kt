/*
 * Outcome of one Wi-Fi trigger check: matched BSSIDs against the required threshold.
 */
package com.oblelor.dialer.host

data class WifiMatchResult(
    val triggered: Boolean,
    val matchCount: Int,
    val totalCount: Int,
    val threshold: Int
)
