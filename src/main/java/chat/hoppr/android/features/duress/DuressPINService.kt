package chat.hoppr.android.features.duress

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Multi-PIN unlock service.
 *
 * Two PINs live in [EncryptedSharedPreferences]:
 *
 *  - The **primary PIN** opens the real app. Stored as an iterated SHA-256
 *    hash + salt at 100k iterations.
 *  - The **duress PIN** opens a *plausible decoy* app. Same storage shape;
 *    in addition, when the duress PIN is enrolled, the decoy profile
 *    (decoy identity + sample messages) is encrypted with AES-GCM under a
 *    key derived from the duress PIN itself.
 *
 * Once a primary PIN is enrolled, verify derives and compares both slots
 * before acting on either result.
 */
class DuressPINService(private val appContext: Context) {

    /**
     * Built on first use; the first property access pays for keystore and preferences setup.
     */
    private val prefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            appContext,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    private val rng = SecureRandom()

    // ---------- Public state queries ----------

    val hasPrimaryEnrolled: Boolean
        get() = prefs.contains(KEY_PRIMARY_HASH) && prefs.contains(KEY_PRIMARY_SALT)

    /**
     * Requires the primary slot plus all five duress entries that enrollDuress writes together.
     */
    val isFullyEnrolled: Boolean
        get() {
            if (!hasPrimaryEnrolled) return false
            if (!prefs.contains(KEY_DURESS_HASH)) return false
            if (!prefs.contains(KEY_DURESS_SALT)) return false
            if (!prefs.contains(KEY_DURESS_PROFILE_CT)) return false
            if (!prefs.contains(KEY_DURESS_PROFILE_IV)) return false
            if (!prefs.contains(KEY_DURESS_PROFILE_KDF_SALT)) return false
            return true
        }

    // ---------- Enrollment ----------

    fun enrollPrimary(pin: String) {
        // Inclusive range 4..8 on character count; the contents are not checked to be digits.
        require(pin.length in MIN_PIN_LEN..MAX_PIN_LEN) {
            "Privacy PIN must be $MIN_PIN_LEN–$MAX_PIN_LEN digits"
        }
        val salt = randomBytes(SALT_LEN)
        val hash = derivePinHash(pin, salt)
        prefs.edit()
            .putString(KEY_PRIMARY_SALT, b64(salt))
            .putString(KEY_PRIMARY_HASH, b64(hash))
            .apply()
        // Only the raw hash buffer is wiped; its Base64 form remains in the preferences.
        hash.zero()
    }

    @Throws(DuressPINEnrollmentError::class)
    fun enrollDuress(pin: String, profile: DuressProfile) {
        require(pin.length in MIN_PIN_LEN..MAX_PIN_LEN) {
            "Privacy PIN must be $MIN_PIN_LEN–$MAX_PIN_LEN digits"
        }
        val primarySalt = prefs.getString(KEY_PRIMARY_SALT, null)?.fromB64()
            ?: throw DuressPINEnrollmentError("Primary PIN is not enrolled yet")
        val primaryHash = prefs.getString(KEY_PRIMARY_HASH, null)?.fromB64()
            ?: throw DuressPINEnrollmentError("Primary PIN is not enrolled yet")

        // Refuse the no-op: the duress PIN must differ from the primary.
        val pinUnderPrimarySalt = derivePinHash(pin, primarySalt)
        // The stored hashes use different salts, so comparing them directly can't detect the same
        // PIN; the candidate is re-derived under the primary salt instead.
        val clash = constantTimeEquals(pinUnderPrimarySalt, primaryHash)
        pinUnderPrimarySalt.zero()
        if (clash) {
            throw DuressPINEnrollmentError("Secondary PIN must differ from primary")
        }

        val salt = randomBytes(SALT_LEN)
        val hash = derivePinHash(pin, salt)

        // Encrypt the decoy profile under a key derived from the PIN and a
        // fresh salt with a domain-separation tag. The key does not depend
        // on the verifier hash, so the decoy is unrecoverable without the PIN.
        val kdfSalt = randomBytes(SALT_LEN)
        val aesKey = deriveAesKey(pin, kdfSalt)
        // A fresh 12-byte IV and a fresh KDF salt (hence a fresh key) are drawn on every
        // enrollment.
        val iv = randomBytes(GCM_IV_LEN)
        val plaintext = profile.encode()
        val ciphertext = aesGcmEncrypt(aesKey, iv, plaintext)
        plaintext.zero()
        aesKey.zero()

        // All five duress entries go in one editor, so isFullyEnrolled never sees only some of
        // them from this call.
        prefs.edit()
            .putString(KEY_DURESS_SALT, b64(salt))
            .putString(KEY_DURESS_HASH, b64(hash))
            .putString(KEY_DURESS_PROFILE_KDF_SALT, b64(kdfSalt))
            .putString(KEY_DURESS_PROFILE_IV, b64(iv))
            .putString(KEY_DURESS_PROFILE_CT, b64(ciphertext))
            .apply()
        hash.zero()
    }

    // ---------- Verify ----------

    /**
     * Verify `pin` against the primary and duress slots; return the matching
     * outcome. Both slots are derived and compared before either result is
     * acted on.
     */
    fun verify(pin: String): UnlockOutcome {
        val primarySalt = prefs.getString(KEY_PRIMARY_SALT, null)?.fromB64()
        val primaryHash = prefs.getString(KEY_PRIMARY_HASH, null)?.fromB64()

        val duressSalt = prefs.getString(KEY_DURESS_SALT, null)?.fromB64()
        val duressHash = prefs.getString(KEY_DURESS_HASH, null)?.fromB64()

        // If primary isn't enrolled at all, neither path can match.
        if (primarySalt == null || primaryHash == null) return UnlockOutcome.Invalid

        val primaryCandidate = derivePinHash(pin, primarySalt)
        // Without a duress salt only one derivation runs, so verify costs one 100,000-round pass
        // here instead of two.
        val duressCandidate = if (duressSalt != null) derivePinHash(pin, duressSalt) else ByteArray(HASH_LEN)

        val primaryMatch = constantTimeEquals(primaryCandidate, primaryHash)
        val duressMatch = duressHash != null && constantTimeEquals(duressCandidate, duressHash)

        primaryCandidate.zero()
        duressCandidate.zero()

        return when {
            // Primary is checked first, so if one PIN matched both slots the real app would open;
            // enrollDuress rejects a duress PIN that matches the primary.
            primaryMatch -> UnlockOutcome.Primary
            duressMatch -> {
                // A duress hash match whose profile then fails to decrypt or decode reports
                // Invalid, never Primary.
                val profile = decryptDuressProfile(pin) ?: return UnlockOutcome.Invalid
                UnlockOutcome.Duress(profile)
            }
            else -> UnlockOutcome.Invalid
        }
    }

    /** Wipe every PIN slot. */
    fun resetAll() {
        // This also removes the primary slot, so verify returns Invalid for every PIN until
        // re-enrollment.
        prefs.edit().clear().apply()
    }

    // ---------- Internals ----------

    private fun decryptDuressProfile(pin: String): DuressProfile? {
        val kdfSalt = prefs.getString(KEY_DURESS_PROFILE_KDF_SALT, null)?.fromB64() ?: return null
        val iv = prefs.getString(KEY_DURESS_PROFILE_IV, null)?.fromB64() ?: return null
        val ct = prefs.getString(KEY_DURESS_PROFILE_CT, null)?.fromB64() ?: return null
        val key = deriveAesKey(pin, kdfSalt)
        return try {
            val pt = aesGcmDecrypt(key, iv, ct)
            // decodeProfile copies into new strings and arrays, so wiping the plaintext leaves the
            // returned profile intact.
            decodeProfile(pt).also { pt.zero() }
        } catch (e: Exception) {
            null
        } finally {
            key.zero()
        }
    }

    /**
     * Example: a 6-digit PIN hashes 32 + 6 + 16 = 54 bytes per round, 100,000 times, giving a
     * 32-byte result.
     */
    private fun derivePinHash(pin: String, salt: ByteArray): ByteArray {
        // Iterated SHA-256 over (state || UTF-8(pin) || salt), starting from
        // 32 zero bytes. The iteration count is fixed at [KDF_ITERATIONS].
        val pinBytes = pin.toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256")
        var state = ByteArray(HASH_LEN) // 32 zero bytes
        repeat(KDF_ITERATIONS) {
            digest.reset()
            digest.update(state)
            digest.update(pinBytes)
            digest.update(salt)
            state = digest.digest()
        }
        pinBytes.zero()
        return state
    }

    private fun deriveAesKey(pin: String, salt: ByteArray): ByteArray {
        // Same shape as the verifier, with a fixed tag mixed into every round
        // to domain-separate (so a leaked verifier doesn't yield the AES key directly).
        val pinBytes = pin.toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256")
        var state = ByteArray(HASH_LEN)
        val tag = "hoppr.duress.aes".toByteArray(Charsets.UTF_8)
        // The tag is hashed last in every round, so the key differs from the verifier even with
        // equal salts. Changing the tag text makes every stored profile undecryptable, and verify
        // then returns Invalid for the duress PIN.
        repeat(KDF_ITERATIONS) {
            digest.reset()
            digest.update(state)
            digest.update(pinBytes)
            digest.update(salt)
            digest.update(tag)
            state = digest.digest()
        }
        pinBytes.zero()
        return state
    }

    private fun aesGcmEncrypt(key: ByteArray, iv: ByteArray, plaintext: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val keySpec = SecretKeySpec(key, "AES")
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, GCMParameterSpec(GCM_TAG_BITS, iv))
        return cipher.doFinal(plaintext)
    }

    private fun aesGcmDecrypt(key: ByteArray, iv: ByteArray, ciphertext: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val keySpec = SecretKeySpec(key, "AES")
        cipher.init(Cipher.DECRYPT_MODE, keySpec, GCMParameterSpec(GCM_TAG_BITS, iv))
        return cipher.doFinal(ciphertext)
    }

    private fun randomBytes(n: Int): ByteArray = ByteArray(n).also(rng::nextBytes)

    private fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
    private fun String.fromB64(): ByteArray = Base64.decode(this, Base64.NO_WRAP)

    /**
     * Unequal sizes return early. Otherwise every byte is visited and differences are ORed, so
     * timing doesn't depend on where the first mismatch lies.
     */
    private fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean {
        if (a.size != b.size) return false
        var diff = 0
        for (i in a.indices) {
            diff = diff or (a[i].toInt() xor b[i].toInt())
        }
        return diff == 0
    }

    private fun ByteArray.zero() {
        for (i in indices) this[i] = 0
    }

    // ---------- Decoy profile codec ----------
    //
    // Versioned codec: the first int is the format version, checked on
    // decode. The encoded bytes are only stored inside the AES-GCM envelope.

    private fun DuressProfile.encode(): ByteArray {
        val baos = ByteArrayOutputStream()
        DataOutputStream(baos).use { out ->
            out.writeInt(PROFILE_FORMAT_VERSION)
            // writeUTF throws UTFDataFormatException if a string encodes to more than 65,535
            // bytes, so enrollment fails on very long text.
            out.writeUTF(decoyNickname)
            out.writeBytesWithLen(decoyEd25519PrivKey)
            out.writeBytesWithLen(decoyCurve25519PrivKey)
            out.writeBytesWithLen(decoyNostrPrivKey)
            out.writeInt(decoyMessages.size)
            for (m in decoyMessages) {
                out.writeUTF(m.id)
                out.writeUTF(m.peerName)
                out.writeUTF(m.body)
                out.writeLong(m.timestamp)
            }
        }
        return baos.toByteArray()
    }

    private fun decodeProfile(bytes: ByteArray): DuressProfile {
        return DataInputStream(ByteArrayInputStream(bytes)).use { input ->
            val version = input.readInt()
            // The version is read before any other field; bumping PROFILE_FORMAT_VERSION makes
            // previously stored profiles fail to decode.
            require(version == PROFILE_FORMAT_VERSION) { "Unknown decoy profile format: $version" }
            val nickname = input.readUTF()
            val ed25519PrivKey = input.readBytesWithLen()
            val curve25519PrivKey = input.readBytesWithLen()
            val nostrPrivKey = input.readBytesWithLen()
            val count = input.readInt()
            val messages = buildList(count) {
                repeat(count) {
                    val id = input.readUTF()
                    val peerName = input.readUTF()
                    val body = input.readUTF()
                    val timestamp = input.readLong()
                    add(DecoySampleMessage(id, peerName, body, timestamp))
                }
            }
            DuressProfile(nickname, ed25519PrivKey, curve25519PrivKey, nostrPrivKey, messages)
        }
    }

    private fun DataOutputStream.writeBytesWithLen(b: ByteArray) {
        writeInt(b.size)
        write(b)
    }

    private fun DataInputStream.readBytesWithLen(): ByteArray {
        val n = readInt()
        // Rejects negative lengths and caps each key field at 65,536 bytes, so a corrupt length
        // can't force a huge allocation before readFully fails.
        require(n in 0..MAX_FIELD_BYTES) { "decoy field too large: $n" }
        val buf = ByteArray(n)
        readFully(buf)
        return buf
    }

    companion object {
        const val MIN_PIN_LEN = 4
        const val MAX_PIN_LEN = 8

        private const val PREFS_NAME = "hoppr_privacy_pin"
        private const val KEY_PRIMARY_SALT = "primary.salt"
        private const val KEY_PRIMARY_HASH = "primary.hash"
        private const val KEY_DURESS_SALT = "duress.salt"
        private const val KEY_DURESS_HASH = "duress.hash"
        private const val KEY_DURESS_PROFILE_KDF_SALT = "duress.profile.kdf.salt"
        private const val KEY_DURESS_PROFILE_IV = "duress.profile.iv"
        private const val KEY_DURESS_PROFILE_CT = "duress.profile.ciphertext"

        /**
         * Changing the iteration count, HASH_LEN or the KDF shape invalidates every stored hash
         * and encrypted profile.
         */
        private const val KDF_ITERATIONS = 100_000
        private const val HASH_LEN = 32
        private const val SALT_LEN = 16
        private const val GCM_IV_LEN = 12
        private const val GCM_TAG_BITS = 128
        private const val PROFILE_FORMAT_VERSION = 1
        private const val MAX_FIELD_BYTES = 65_536
    }
}
