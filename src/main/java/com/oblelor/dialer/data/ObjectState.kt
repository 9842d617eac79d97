/*
 * Immutable snapshot of an object's position, its update time, and whether it came from WS or BLE.
 */
package com.oblelor.dialer.data

data class ObjectState(
    val position: ObjectPosition,
    val updatedAt: Long,
    val source:    Source,
) {
    enum class Source { WS, BLE }
}
