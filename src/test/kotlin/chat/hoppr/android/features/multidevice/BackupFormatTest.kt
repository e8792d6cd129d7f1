/*
 * Unit tests for the backup format: splitting a blob into QR text parts and joining them back,
 * passphrase encryption across two blob versions, and the bundle's JSON schema check. The crypto
 * test builds a version-1 blob by hand with HKDF-SHA256 and AES-GCM, which fixes the older layout
 * that decrypt must still accept. Every rejection is expected as a null result, except the schema
 * check, which throws.
 */
package chat.hoppr.android.features.multidevice

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BackupFormatTest {
    private val bundle = BackupBundle(
        createdAt = 1_700_000_000_000L, nickname = "alice",
        ed25519Priv = ByteArray(32) { 1 }, curve25519Priv = ByteArray(32) { 2 }, nostrPriv = ByteArray(32) { 3 },
        chatMetadataHashes = listOf("h1", "h2"),
    )

    @Test fun partsFitTheBudgetAndReassembleInAnyOrder() {
        // 3,001 bytes in a repeating pattern, too many for one 500-character part, so chunking
        // must split.
        val blob = ByteArray(3_001) { (it * 7).toByte() }
        val parts = BackupQREncoder.chunks(blob, 500)
        assertTrue(parts.size > 1)
        // Every part stays within the budget, starts with the HPBAK prefix and carries the total
        // count followed by a colon.
        assertTrue(parts.all { it.length <= 500 && it.startsWith("HPBAK") && it.contains("/${parts.size}:") })
        // Reversed order plus a repeat of the first part still reassembles, so order is ignored
        // and duplicates are tolerated.
        assertArrayEquals(blob, BackupQREncoder.reassemble(parts.reversed() + parts[0]))
        assertNull(BackupQREncoder.reassemble(parts.drop(1)))
        assertNull(BackupQREncoder.reassemble(parts.dropLast(1) + "garbage"))
        // A payload character outside the base85 alphabet.
        assertNull(BackupQREncoder.reassemble(parts.dropLast(1) + (parts.last().dropLast(1) + "~")))
        // An empty blob, chunked with the default budget, round-trips to an empty array rather
        // than null.
        assertArrayEquals(ByteArray(0), BackupQREncoder.reassemble(BackupQREncoder.chunks(ByteArray(0))))
    }

    @Test fun cryptoDecryptsBothVersionsAndRejectsTampering() {
        val blob = BackupCrypto.encrypt(bundle, "correct horse battery")
        // Newly encrypted blobs start with version byte 2.
        assertEquals(2, blob[0].toInt())
        assertEquals(bundle, BackupCrypto.decrypt(blob, "correct horse battery"))
        assertNull(BackupCrypto.decrypt(blob, "wrong passphrase!"))
        // Changing one byte of the blob makes decrypt return null rather than throw.
        assertNull(BackupCrypto.decrypt(blob.copyOf().also { it[40] = (it[40] + 1).toByte() }, "correct horse battery"))
        // A blob cut to 45 bytes is rejected with null.
        assertNull(BackupCrypto.decrypt(blob.copyOf(45), "correct horse battery"))

        // Version 1: key = HKDF-SHA256(passphrase, salt, "hoppr.backup.v1").
        val salt = ByteArray(16) { 9 }
        val nonce = ByteArray(12) { 4 }
        // HKDF extract step: HMAC keyed with the salt over the passphrase gives the pseudorandom
        // key.
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(salt, "HmacSHA256")) }
        val prk = mac.doFinal("old passphrase".toByteArray())
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        // HKDF expand step: HMAC keyed with that key over the info string plus counter byte 1. One
        // SHA-256 block gives 32 bytes, an AES-256 key.
        val key = mac.doFinal("hoppr.backup.v1".toByteArray() + byteArrayOf(1))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        // Version-1 layout: the byte 1, a 16-byte salt, a 12-byte nonce, then the ciphertext with
        // its 128-bit GCM tag appended.
        val v1 = byteArrayOf(1) + salt + nonce + cipher.doFinal(bundle.toJsonBytes())
        assertEquals(bundle, BackupCrypto.decrypt(v1, "old passphrase"))
        // The same blob with version byte 3 is rejected, so an unknown version does not fall back
        // to either known layout.
        assertNull(BackupCrypto.decrypt(byteArrayOf(3) + v1.copyOfRange(1, v1.size), "old passphrase"))
    }

    @Test fun bundleJsonChecksTheSchemaVersion() {
        assertEquals(bundle, BackupBundle.fromJson(bundle.toJson()))
        assertThrows(IllegalArgumentException::class.java) {
            // The replace only works because toJson writes the field compactly as
            // "schemaVersion":1. With version 2, fromJson throws IllegalArgumentException.
            BackupBundle.fromJson(bundle.toJson().replace("\"schemaVersion\":1", "\"schemaVersion\":2"))
        }
    }
}
