package com.oblelor.dialer.store

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The data and bundle ciphers: AES-256-GCM, sent as base64url(iv:12 || ciphertext+tag).
 * A wrong key or a changed cipher fails the tag check and throws.
 */
object Crypto {
    private val rng = SecureRandom()

    /** A new 32-byte key. */
    fun generateKey(): ByteArray = ByteArray(32).also { rng.nextBytes(it) }

    fun encryptString(key: ByteArray, plain: String): String {
        val iv = ByteArray(12).also { rng.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return base64UrlEncode(iv + c.doFinal(plain.toByteArray(Charsets.UTF_8)))
    }

    fun decryptString(key: ByteArray, cipher: String): String {
        val raw = base64UrlDecode(cipher)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, raw, 0, 12))
        return String(c.doFinal(raw, 12, raw.size - 12), Charsets.UTF_8)
    }

    /** URL-safe Base64 without padding: 32 bytes give 43 characters. */
    fun base64UrlEncode(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    fun base64UrlDecode(s: String): ByteArray = Base64.getUrlDecoder().decode(s)
}
