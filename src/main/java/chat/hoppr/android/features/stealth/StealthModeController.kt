package chat.hoppr.android.features.stealth

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Top-level holder for Stealth Mode state. The state itself is a simple boolean persisted in regular
 * SharedPreferences; the optional exit passphrase is stored encrypted (AndroidX Security).
 *
 * Lifecycle:
 *   - [enter] flips [isEnabled] and [maskUI] to true.
 *   - [exit] verifies the optional passphrase and, once verified, flips both back to false.
 *     If no passphrase is set, exit always succeeds.
 *   - [setPassphrase] saves a SHA-256 hash of the passphrase. Empty / null clears the passphrase.
 */
class StealthModeController(private val appContext: Context) : ViewModel() {

    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Lazy, so the master key and the encrypted file are only created when a passphrase is first
     * read or written.
     */
    private val securePrefs by lazy {
        val masterKey = MasterKey.Builder(appContext, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            appContext,
            SECURE_PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    private val _isEnabled = MutableStateFlow(prefs.getBoolean(KEY_ENABLED, false))
    val isEnabled: StateFlow<Boolean> = _isEnabled.asStateFlow()

    /**
     * Starts from the persisted flag, so a relaunch while Stealth Mode is on is masked from the
     * first read.
     */
    private val _maskUI = MutableStateFlow(_isEnabled.value)
    val maskUI: StateFlow<Boolean> = _maskUI.asStateFlow()

    /** Enter Stealth Mode. Always succeeds. */
    fun enter() {
        prefs.edit().putBoolean(KEY_ENABLED, true).apply()
        _isEnabled.value = true
        _maskUI.value = true
    }

    /**
     * Exit Stealth Mode. If a passphrase is configured, [passphrase] must match exactly.
     * Returns true on success.
     */
    fun exit(passphrase: String?): Boolean {
        // A failed read cannot tell whether a passphrase is set, so exit fails.
        val stored = runCatching { securePrefs.getString(KEY_PASSPHRASE_HASH, null) }.getOrElse { return false }
        if (!stored.isNullOrEmpty()) {
            // A null passphrase fails when one is set. An empty string is hashed and compared like
            // any other.
            if (passphrase == null || !constantTimeEquals(sha256Hex(passphrase), stored)) {
                return false
            }
        }
        // apply() writes in the background. The flows change at once, and a relaunch reads the new
        // value only after the write lands.
        prefs.edit().putBoolean(KEY_ENABLED, false).apply()
        _isEnabled.value = false
        _maskUI.value = false
        return true
    }

    /** Sets or clears the exit passphrase. Empty/null removes it. */
    fun setPassphrase(passphrase: String?) {
        val editor = securePrefs.edit()
        if (passphrase.isNullOrEmpty()) {
            editor.remove(KEY_PASSPHRASE_HASH)
        } else {
            editor.putString(KEY_PASSPHRASE_HASH, sha256Hex(passphrase))
        }
        editor.apply()
    }

    private fun sha256Hex(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // 32 digest bytes become 64 lowercase hex characters. The stored value has this same form.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** Compares two equal-length hex strings without short-circuiting on the first mismatch. */
    private fun constantTimeEquals(a: String, b: String): Boolean {
        // Two SHA-256 hex strings are both 64 characters, so the loop always covers every
        // character.
        if (a.length != b.length) return false
        var diff = 0
        for (i in a.indices) diff = diff or (a[i].code xor b[i].code)
        return diff == 0
    }

    companion object {
        private const val PREFS_NAME = "hoppr_stealth_mode"
        private const val SECURE_PREFS_NAME = "hoppr_stealth_mode_secure"
        private const val KEY_ENABLED = "stealthModeEnabled"
        const val KEY_PASSPHRASE_HASH = "stealth.passphrase.hash"
    }
}
