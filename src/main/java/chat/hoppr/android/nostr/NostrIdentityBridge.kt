/*
 * Returns the one stored Nostr identity or, on first use, makes a secp256k1 key pair and stores
 * both hex strings in a private preferences file. The method is synchronized, so two first calls
 * cannot create two different keys. apply updates the in-memory preferences at once, so the next
 * call already finds the pair.
 */
package chat.hoppr.android.nostr

import android.content.Context
import java.math.BigInteger
import java.security.SecureRandom
import org.bouncycastle.crypto.ec.CustomNamedCurves

/** A Nostr key pair: the secp256k1 private key and the x-only public key, both hex. */
data class NostrIdentity(
    val privateKeyHex: String,
    val publicKeyHex: String,
)

/**
 * Holds the device's Nostr identity in its own preferences file. The first call generates a
 * secp256k1 key pair and stores it; later calls return the stored one.
 */
object NostrIdentityBridge {
    private const val PREFS_NAME = "hoppr_nostr_identity"
    private const val KEY_PRIVATE = "nostr_private_key"
    private const val KEY_PUBLIC = "nostr_public_key"

    @Synchronized
    fun getCurrentNostrIdentity(context: Context): NostrIdentity {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val storedPrivate = prefs.getString(KEY_PRIVATE, null)
        val storedPublic = prefs.getString(KEY_PUBLIC, null)
        // Both halves must be present; if either one is missing, a fresh pair replaces them.
        if (storedPrivate != null && storedPublic != null) return NostrIdentity(storedPrivate, storedPublic)

        val curve = CustomNamedCurves.getByName("secp256k1")
        val rng = SecureRandom()
        // The private key is drawn until it lies in 1..n-1.
        var d: BigInteger
        do {
            // Signum 1 reads the 32 random bytes as a non-negative number.
            d = BigInteger(1, ByteArray(32).also(rng::nextBytes))
        } while (d.signum() == 0 || d >= curve.n)
        // Only the affine x coordinate is kept: the 32-byte x-only public key.
        val publicX = curve.g.multiply(d).normalize().affineXCoord.encoded
        val identity = NostrIdentity(d.toHex32(), publicX.joinToString("") { "%02x".format(it) })
        prefs.edit()
            .putString(KEY_PRIVATE, identity.privateKeyHex)
            .putString(KEY_PUBLIC, identity.publicKeyHex)
            .apply()
        return identity
    }

    /**
     * Padding to 64 keeps leading zeros; for example, a key whose hex has 63 digits gains one
     * leading 0.
     */
    private fun BigInteger.toHex32(): String = toString(16).padStart(64, '0')
}
