/*
 * Immutable record for a guest BLE key, holding its token, owner signature, guest key, expiry
 * time, optional kState bytes and last-sighting data. Equality and hashing are written by hand so
 * each byte array, including the nullable kState, is compared by content rather than by reference.
 */
package com.oblelor.dialer.data

/**
 * A guest BLE key issued by the owner of another device.
 */
data class GuestBleObject(
    val localKeyId: Int,
    val bleId: Int,
    val ownerDeviceId: Int,
    val label: String,
    val rssiThreshold: Int,
    val token: ByteArray,
    val ownerSig: ByteArray,
    val guestKey: ByteArray,
    val validUntilSec: Long,
    val kState: ByteArray? = null,
    val lastSeenAt: Long = 0,
    val lastSeenRssi: Int = 0,
) {
    // Byte arrays are compared and hashed by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GuestBleObject) return false
        // Fields are checked in declaration order and the first mismatch returns false, so the int
        // checks run before any byte-array scan.
        if (localKeyId != other.localKeyId) return false
        if (bleId != other.bleId) return false
        if (ownerDeviceId != other.ownerDeviceId) return false
        if (label != other.label) return false
        if (rssiThreshold != other.rssiThreshold) return false
        if (!token.contentEquals(other.token)) return false
        if (!ownerSig.contentEquals(other.ownerSig)) return false
        if (!guestKey.contentEquals(other.guestKey)) return false
        if (validUntilSec != other.validUntilSec) return false
        // Reading kState into a local lets the null check and the contentEquals call act on the
        // same value.
        val state = kState
        // A null kState on this side matches only a null kState on the other.
        if (state != null) {
            if (!state.contentEquals(other.kState ?: ByteArray(0))) return false
        } else if (other.kState != null) {
            return false
        }
        if (lastSeenAt != other.lastSeenAt) return false
        if (lastSeenRssi != other.lastSeenRssi) return false
        return true
    }

    /**
     * Folds every field that equals compares into one Int, multiplying the running value by 31
     * before adding each.
     */
    override fun hashCode(): Int {
        var result = localKeyId
        result = 31 * result + bleId
        result = 31 * result + ownerDeviceId
        result = 31 * result + label.hashCode()
        result = 31 * result + rssiThreshold
        result = 31 * result + token.contentHashCode()
        result = 31 * result + ownerSig.contentHashCode()
        result = 31 * result + guestKey.contentHashCode()
        // Long fields are reduced to an Int through hashCode() before being mixed in.
        result = 31 * result + validUntilSec.hashCode()
        // A null kState contributes 0, in line with the null branch of equals.
        result = 31 * result + (kState?.contentHashCode() ?: 0)
        result = 31 * result + lastSeenAt.hashCode()
        result = 31 * result + lastSeenRssi
        return result
    }
}
