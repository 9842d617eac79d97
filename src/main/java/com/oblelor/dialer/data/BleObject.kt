/*
 * Immutable record for a BLE object, carrying its owner secret alongside a counter, RSSI threshold
 * and last-sighting data. Equality and hashing are written by hand because the secret is a
 * ByteArray, which the generated data-class versions would compare by identity.
 */
package com.oblelor.dialer.data

data class BleObject(
    val id: Int,
    val label: String,
    val ownerSecret: ByteArray,
    val ownerDeviceId: Int,
    val counter: Long = 0,
    val rssiThreshold: Int = -70,
    val lastSeenAt: Long = 0,
    val lastSeenRssi: Int = 0,
) {
    // The secret is compared and hashed by content, not by reference.
    override fun equals(other: Any?): Boolean {
        // The identity shortcut skips the array comparison when both sides are the same instance.
        if (this === other) return true
        if (other !is BleObject) return false
        return id == other.id &&
            label == other.label &&
            ownerSecret.contentEquals(other.ownerSecret) &&
            ownerDeviceId == other.ownerDeviceId &&
            counter == other.counter &&
            rssiThreshold == other.rssiThreshold &&
            lastSeenAt == other.lastSeenAt &&
            lastSeenRssi == other.lastSeenRssi
    }

    /**
     * Folds the same eight fields that equals compares, multiplying by 31 before each, so records
     * equal by content hash alike.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + label.hashCode()
        result = 31 * result + ownerSecret.contentHashCode()
        result = 31 * result + ownerDeviceId
        // Long fields go through hashCode() because the Int accumulator cannot take them directly.
        result = 31 * result + counter.hashCode()
        result = 31 * result + rssiThreshold
        result = 31 * result + lastSeenAt.hashCode()
        result = 31 * result + lastSeenRssi
        return result
    }
}
