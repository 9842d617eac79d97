package com.oblelor.dialer.ble

import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min
import org.bouncycastle.math.ec.rfc7748.X25519

/**
 * BLE cryptography: HMAC-SHA256 and HKDF-SHA256 via javax.crypto, X25519 via
 * Bouncy Castle.
 *
 * Wire formats:
 *   legacy adv:  [DID:4][COUNTER:4][HMAC:8]                                      16B payload
 *   adv:         [DID:4][COUNTER:4][HMAC:8][SLEEP:1][BATT:1][STATUS:1][FW:1][HW:1] 21B payload
 *   adv HMAC:    HMAC-SHA256(ownerSecret, DID:COUNTER[:SLEEP:BATT:STATUS:FW:HW])[0:8]
 *   adv mask:    BATT..HW XOR HMAC-SHA256(ownerSecret, "ks" + DID:COUNTER)[0:4]
 *   state key:   HKDF-SHA256(salt=null, ikm=ownerSecret, info="ble-state-v1", length=16)
 *   battery key: HKDF-SHA256(salt=null, ikm=ownerSecret, info="ble-batt-v1",  length=16)
 *   guest key:   HKDF-SHA256(salt=null, ikm=ownerSecret, info="guest"+ID:2,   length=32)
 */
object BleCrypto {

    const val COMPANY_ID = 0x00E0

    private val rng = SecureRandom()

    // ── Low-level primitives ───────────────────────────────────────────

    fun hmacSha256(key: ByteArray, msg: ByteArray): ByteArray {
        // A new Mac per call keeps this object usable from several threads, since a Mac instance
        // holds state between init and doFinal.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(msg)
    }

    /** HKDF-SHA256 (RFC 5869). */
    fun hkdfSha256(salt: ByteArray?, ikm: ByteArray, info: ByteArray, length: Int): ByteArray {
        // The block counter is one octet, so at most 255 blocks of 32 bytes (8160 bytes) can be
        // produced.
        require(length <= 255 * 32) { "HKDF length too large" }
        // A null salt becomes 32 zero bytes, which is the RFC 5869 default of HashLen zeros.
        val prk = hmacSha256(salt ?: ByteArray(32), ikm)
        val out = ByteArray(length)
        // T(0) is empty, so the first block is HMAC(prk, info || 0x01).
        var t = ByteArray(0)
        var pos = 0
        var i = 1
        while (pos < length) {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(prk, "HmacSHA256"))
            mac.update(t)
            mac.update(info)
            mac.update(i.toByte())
            t = mac.doFinal()
            // The last block may be cut short; for length 16 a single iteration copies 16 of the
            // 32 bytes.
            val n = min(t.size, length - pos)
            System.arraycopy(t, 0, out, pos, n)
            pos += n
            i++
        }
        return out
    }

    // ── X25519 ─────────────────────────────────────────────────────────

    /** Generate a fresh X25519 private key (32 raw bytes, clamped). */
    fun newX25519Private(): ByteArray {
        val sk = ByteArray(X25519.SCALAR_SIZE)
        rng.nextBytes(sk)
        // Clearing the low three bits makes the scalar a multiple of the cofactor 8.
        sk[0] = (sk[0].toInt() and 0xF8).toByte()
        // Clears the top bit and sets bit 254, giving the fixed bit length RFC 7748 expects.
        sk[31] = (((sk[31].toInt() and 0x7F) or 0x40)).toByte()
        return sk
    }

    /** Return the X25519 public key derived from a private scalar. */
    fun x25519Public(priv: ByteArray): ByteArray {
        require(priv.size == 32)
        val pub = ByteArray(32)
        X25519.scalarMultBase(priv, 0, pub, 0)
        return pub
    }

    /** ECDH(priv, peerPub) — 32 raw bytes, no KDF. */
    fun x25519Shared(priv: ByteArray, peerPub: ByteArray): ByteArray {
        require(priv.size == 32 && peerPub.size == 32)
        val out = ByteArray(32)
        X25519.scalarMult(priv, 0, peerPub, 0, out, 0)
        return out
    }

    /** Derives the 32-byte owner secret from an X25519 shared secret. */
    fun derivePairSecret(shared: ByteArray): ByteArray =
        hkdfSha256("entrixy-pair-v1".toByteArray(), shared, "owner-secret".toByteArray(), 32)

    fun deriveStateKey(ownerSecret: ByteArray): ByteArray =
        hkdfSha256(null, ownerSecret, "ble-state-v1".toByteArray(), 16)

    /** 16-byte battery key derived from the owner secret. */
    fun deriveBatteryKey(ownerSecret: ByteArray): ByteArray =
        hkdfSha256(null, ownerSecret, "ble-batt-v1".toByteArray(), 16)

    // ── Decoders ───────────────────────────────────────────────────────

    /**
     * Verifies the 2-byte MAC at payload[22..24) over payload[4..8) + payload[21]
     * and returns the unmasked state byte, or null if the payload is too short,
     * the key has the wrong size or the MAC doesn't match.
     */
    fun decodeStateByte(kState: ByteArray, payload: ByteArray): Int? {
        if (payload.size < 24) return null
        if (kState.size != 16) return null
        val stateEnc = payload[21]
        val sMac = hmacSha256(
            kState,
            ByteArray(5).also {
                System.arraycopy(payload, 4, it, 0, 4)
                it[4] = stateEnc
            },
        )
        if (sMac[0] != payload[22] || sMac[1] != payload[23]) return null
        // The low nibble of the first counter byte picks one of the 16 key bytes, so the index is
        // always 0..15.
        val idx = payload[4].toInt() and 0x0F
        // The result is always in 0..255.
        return (kState[idx].toInt() and 0xFF) xor (stateEnc.toInt() and 0xFF)
    }

    fun deriveGuestKey(ownerSecret: ByteArray, guestDeviceId: Int): ByteArray {
        val info = ByteArray(5 + 2)
        "guest".toByteArray().copyInto(info, 0, 0, 5)
        // Only the low 16 bits of guestDeviceId are used, little-endian; 0x1234 gives info bytes
        // "guest", 0x34, 0x12.
        info[5] = (guestDeviceId and 0xFF).toByte()
        info[6] = ((guestDeviceId ushr 8) and 0xFF).toByte()
        return hkdfSha256(null, ownerSecret, info, 32)
    }

    // ── Advertisement ──────────────────────────────────────────────────

    /**
     * Decoded advertisement payload. sleepIntervalS is -1 for payloads shorter
     * than 17 bytes; the remaining fields are -1 for payloads shorter than
     * 21 bytes.
     */
    data class AdvData(
        val counter: Long,
        val did: Int,
        val sleepIntervalS: Int,
        val batteryPercent: Int = -1,
        val statusFlags: Int = -1,
        val fwMajor: Int = -1,
        val fwMinor: Int = -1,
        val hwModel: Int = -1,
    )

    fun verifyAdvertise(
        ownerSecret: ByteArray, payload: ByteArray,
    ): AdvData? {
        if (payload.size < 16) return null
        /**
         * DID is little-endian and comes out negative when byte 3 is 0x80 or more.
         */
        val did = (payload[0].toInt() and 0xFF) or
                  ((payload[1].toInt() and 0xFF) shl 8) or
                  ((payload[2].toInt() and 0xFF) shl 16) or
                  ((payload[3].toInt() and 0xFF) shl 24)
        /**
         * Read as Long so a counter at or above 2^31 stays positive; FF FF FF FF gives 4294967295.
         */
        val counter = (payload[4].toLong() and 0xFF) or
                      ((payload[5].toLong() and 0xFF) shl 8) or
                      ((payload[6].toLong() and 0xFF) shl 16) or
                      ((payload[7].toLong() and 0xFF) shl 24)
        /**
         * For 17 to 20 byte payloads this byte is returned, but the MAC input below covers only
         * DID and counter.
         */
        val sleep = if (payload.size >= 17) payload[16].toInt() and 0xFF else -1
        // The HMAC covers DID + CNT + SLEEP + BATT + STATE + FW + HW when present.
        // For shorter adverts it only covers DID + CNT.
        val mac = if (payload.size >= 21) {
            val macIn = ByteArray(13)
            System.arraycopy(payload, 0, macIn, 0, 8)   // DID + CNT
            macIn[8] = payload[16]                       // SLEEP
            // MAC input is 13 bytes: DID, counter, sleep, then the four masked bytes as sent,
            // before unmasking.
            System.arraycopy(payload, 17, macIn, 9, 4)  // BATT + STATE + FW + HW
            macIn
        } else {
            payload.copyOfRange(0, 8)
        }
        val expected = hmacSha256(ownerSecret, mac)
        for (i in 0 until 8) {
            if (expected[i] != payload[8 + i]) return null
        }
        /**
         * Payloads of 16 to 20 bytes stop here, leaving the later fields at -1.
         */
        if (payload.size < 21) return AdvData(counter, did, sleep)

        // BATT, STATE, FW and HW are masked with HMAC(ownerSecret, "ks" + DID + CNT).
        val mfdData = ByteArray(10)
        /**
         * The two-byte prefix of the mask input, followed by DID and counter.
         */
        mfdData[0] = 0x6B.toByte(); mfdData[1] = 0x73.toByte()
        System.arraycopy(payload, 0, mfdData, 2, 8)
        val mfdB = hmacSha256(ownerSecret, mfdData)
        val batt = (payload[17].toInt() and 0xFF) xor (mfdB[0].toInt() and 0xFF)
        val stateByte = (payload[18].toInt() and 0xFF) xor (mfdB[1].toInt() and 0xFF)
        val fwByte = (payload[19].toInt() and 0xFF) xor (mfdB[2].toInt() and 0xFF)
        val hwByte = (payload[20].toInt() and 0xFF) xor (mfdB[3].toInt() and 0xFF)
        return AdvData(counter, did, sleep,
            batteryPercent = batt, statusFlags = stateByte,
            fwMajor = (fwByte ushr 4) and 0xF, fwMinor = fwByte and 0xF,
            hwModel = hwByte)
    }

    /** Returns bytes 8..16 of the payload, or null if it is shorter than 16 bytes. */
    fun extractNonceFromAdvertise(payload: ByteArray): ByteArray? {
        if (payload.size < 16) return null
        // These eight bytes are the advert HMAC field, reused as the FIRE nonce.
        return payload.copyOfRange(8, 16)
    }

    /**
     * Returns the little-endian displayId from the first 4 bytes of an
     * advertisement payload, or null if the payload is shorter than 16 bytes.
     * Does NOT verify the HMAC; use verifyAdvertise() for that.
     */
    fun parseAdvertiseDid(payload: ByteArray): Int? {
        if (payload.size < 16) return null
        return ((payload[0].toInt() and 0xFF)) or
               ((payload[1].toInt() and 0xFF) shl 8) or
               ((payload[2].toInt() and 0xFF) shl 16) or
               ((payload[3].toInt() and 0xFF) shl 24)
    }

    // ── FIRE builders ──────────────────────────────────────────────────

    /** 8 (nonce) || HMAC-SHA256(ownerSecret, nonce)[0:16] */
    fun buildOwnerFire(ownerSecret: ByteArray, nonce: ByteArray): ByteArray {
        require(nonce.size == 8)
        // Result is 24 bytes: the 8-byte nonce followed by a 16-byte tag.
        return nonce + hmacSha256(ownerSecret, nonce).copyOfRange(0, 16)
    }

    /** token:7 || sig:16 || nonce:8 || HMAC(guestKey, nonce)[0:16] */
    fun buildGuestFire(token: ByteArray, ownerSig: ByteArray, guestKey: ByteArray, nonce: ByteArray): ByteArray {
        require(token.size == 7)
        require(ownerSig.size == 16)
        require(guestKey.size == 32)
        require(nonce.size == 8)
        val mac = hmacSha256(guestKey, nonce).copyOfRange(0, 16)
        // Result is always 47 bytes: 7 + 16 + 8 + 16.
        return token + ownerSig + nonce + mac
    }

    // ── Time sync builder ──────────────────────────────────────────────

    /**
     * Build a 26-byte time_sync payload. byte[0:2] = BLE_ID LE; byte[2:10]
     * = epoch_ms uint64 LE; byte[10:26] = HMAC-SHA256(key, bytes[0:10])[0:16].
     */
    fun buildTimeSync(key: ByteArray, bleId: Int, epochMs: Long): ByteArray {
        val body = ByteArray(10)
        // Only the low 16 bits of bleId are written.
        body[0] = (bleId and 0xFF).toByte()
        body[1] = ((bleId ushr 8) and 0xFF).toByte()
        // The full 64-bit epochMs is written little-endian, giving 26 bytes in total with the MAC.
        for (i in 0 until 8) body[2 + i] = ((epochMs ushr (8 * i)) and 0xFF).toByte()
        val mac = hmacSha256(key, body).copyOfRange(0, 16)
        return body + mac
    }
}
