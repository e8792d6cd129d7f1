/*
 * Seals a BackupBundle with AES-256-GCM under a key derived from a passphrase, and opens such
 * blobs again. Each blob holds one version byte, a 16-byte salt, a 12-byte nonce, then the
 * ciphertext with its 16-byte tag. encrypt always writes version 0x02 and derives the key with
 * PBKDF2. decrypt also accepts version 0x01, whose key comes from the HKDF routine, and it returns
 * null instead of throwing on any failure.
 */
package chat.hoppr.android.features.multidevice

import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object BackupCrypto {
    private const val VERSION: Byte = 0x01
    private const val VERSION_PBKDF2: Byte = 0x02
    private const val PBKDF2_ITERATIONS = 210_000
    private const val SALT_LEN = 16
    private const val NONCE_LEN = 12
    private const val KEY_LEN = 32
    private const val TAG_BITS = 128
    private const val HEADER_LEN = 1 + SALT_LEN + NONCE_LEN // 29

    private val HKDF_INFO = "hoppr.backup.v1".toByteArray(Charsets.UTF_8)

    /**
     * A fresh random salt and nonce on each call give a different blob each time. The output
     * length is 29 plus the JSON length plus 16.
     */
    fun encrypt(bundle: BackupBundle, passphrase: String): ByteArray {
        val rng = SecureRandom()
        val salt = ByteArray(SALT_LEN)
        rng.nextBytes(salt)
        val nonce = ByteArray(NONCE_LEN)
        rng.nextBytes(nonce)
        val key = pbkdf2Sha256(passphrase, salt, KEY_LEN)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        val ct = cipher.doFinal(bundle.toJsonBytes())
        val out = ByteBuffer.allocate(HEADER_LEN + ct.size)
        out.put(VERSION_PBKDF2)
        out.put(salt); out.put(nonce); out.put(ct)
        return out.array()
    }

    fun decrypt(blob: ByteArray, passphrase: String): BackupBundle? {
        // Requires more than 29 + 16 = 45 bytes, so a blob must carry at least one ciphertext byte
        // beyond the tag.
        if (blob.size <= HEADER_LEN + TAG_BITS / 8) return null
        val version = blob[0]
        if (version != VERSION && version != VERSION_PBKDF2) return null
        val salt = blob.copyOfRange(1, 1 + SALT_LEN)
        val nonce = blob.copyOfRange(1 + SALT_LEN, HEADER_LEN)
        val ct = blob.copyOfRange(HEADER_LEN, blob.size)
        return try {
            val key = if (version == VERSION_PBKDF2) {
                pbkdf2Sha256(passphrase, salt, KEY_LEN)
            } else {
                hkdfSha256(passphrase.toByteArray(Charsets.UTF_8), salt, HKDF_INFO, KEY_LEN)
            }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
            // A wrong passphrase or an altered blob fails the tag check here, and the catch below
            // turns that into null.
            val plain = cipher.doFinal(ct)
            BackupBundle.fromJsonBytes(plain)
        } catch (_: Throwable) {
            null
        }
    }

    private fun pbkdf2Sha256(passphrase: String, salt: ByteArray, n: Int): ByteArray {
        val chars = passphrase.toCharArray()
        val spec = PBEKeySpec(chars, salt, PBKDF2_ITERATIONS, n * 8)
        // finally wipes the spec's copy and the local char array even when key generation throws;
        // the passphrase String itself stays in memory.
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
            chars.fill('\u0000')
        }
    }

    private fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, n: Int): ByteArray {
        // Simple HKDF-SHA256 (RFC 5869).
        val hLen = 32
        // Here n is always 32, so the loop below runs once with counter 1, and the first block's
        // 32 MAC bytes become the key.
        require(n in 1..(255 * hLen)) { "HKDF length out of range" }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(salt, "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        val out = ByteArray(n)
        var t = ByteArray(0)
        var written = 0
        var i = 1
        while (written < n) {
            mac.reset()
            mac.init(SecretKeySpec(prk, "HmacSHA256"))
            mac.update(t)
            mac.update(info)
            mac.update(i.toByte())
            t = mac.doFinal()
            val take = minOf(t.size, n - written)
            System.arraycopy(t, 0, out, written, take)
            written += take
            i++
        }
        return out
    }
}
