package com.oblelor.dialer.ui

import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt

/** Signal strength at 1 m and the path-loss exponent of the BLE distance estimate. */
private const val RSSI_AT_1M = -59
private const val PATH_LOSS_N = 2.0

/** The RSSI a lock gives at [m] metres: the weakest signal still inside that radius. */
fun metersToRssi(m: Int): Int = (RSSI_AT_1M - 10 * PATH_LOSS_N * log10(m.coerceAtLeast(1).toDouble())).roundToInt()

/** A signal's estimated distance, as a short label ("~4 м"). */
fun rssiToMeters(rssi: Int): String {
    val m = 10.0.pow((RSSI_AT_1M - rssi) / (10 * PATH_LOSS_N))
    return "~${m.roundToInt().coerceAtLeast(1)} м"
}
