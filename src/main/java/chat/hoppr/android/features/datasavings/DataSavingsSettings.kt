/*
 * Holds the data-savings preferences in one private SharedPreferences file and mirrors each value
 * in a MutableStateFlow seeded from storage when the instance is built. Each setter writes the
 * preference first and then updates its flow, so observers see the change at once while apply()
 * finishes the disk write in the background. The two integer setters clamp their input first, so
 * the stored value and the emitted value always match. shouldUseNostr reads the current values of
 * two flows and does not subscribe to them.
 */
package chat.hoppr.android.features.datasavings

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Per-user data-savings preferences: low-data mode toggle, 8 kHz voice,
 * 1080p image compression, EXIF strip, auto-delete-older-than, the
 * storage cap (default 50 MB) and the Nostr fallback toggle.
 *
 * Exposes [StateFlow]s so observers can follow changes without
 * SharedPreferences listeners. Persistence is a thin [SharedPreferences]
 * wrapper.
 */
class DataSavingsSettings(private val appContext: Context) {
    /**
     * The flows below read this file only once, at construction, so writes that bypass this
     * instance's setters never reach its flows.
     */
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * If the key is absent, as on a fresh install, the flow starts from the matching DEFAULT_
     * constant.
     */
    private val _lowDataMode = MutableStateFlow(prefs.getBoolean(KEY_LOW_DATA, DEFAULT_LOW_DATA))
    val lowDataMode: StateFlow<Boolean> = _lowDataMode.asStateFlow()

    private val _compressVoice8k = MutableStateFlow(
        prefs.getBoolean(KEY_VOICE_8K, DEFAULT_VOICE_8K),
    )
    val compressVoice8k: StateFlow<Boolean> = _compressVoice8k.asStateFlow()

    private val _compressImagesTo1080p = MutableStateFlow(
        prefs.getBoolean(KEY_IMG_1080, DEFAULT_IMG_1080),
    )
    val compressImagesTo1080p: StateFlow<Boolean> = _compressImagesTo1080p.asStateFlow()

    private val _stripImageExif = MutableStateFlow(
        prefs.getBoolean(KEY_STRIP_EXIF, DEFAULT_STRIP_EXIF),
    )
    val stripImageExif: StateFlow<Boolean> = _stripImageExif.asStateFlow()

    private val _autoDeleteOlderThanDays = MutableStateFlow(
        prefs.getInt(KEY_AUTO_DELETE_DAYS, DEFAULT_AUTO_DELETE_DAYS),
    )
    val autoDeleteOlderThanDays: StateFlow<Int> = _autoDeleteOlderThanDays.asStateFlow()

    private val _storageCapMB = MutableStateFlow(
        prefs.getInt(KEY_STORAGE_CAP_MB, DEFAULT_STORAGE_CAP_MB),
    )
    val storageCapMB: StateFlow<Int> = _storageCapMB.asStateFlow()

    private val _nostrFallbackEnabled = MutableStateFlow(
        prefs.getBoolean(KEY_NOSTR_FALLBACK, DEFAULT_NOSTR_FALLBACK),
    )
    val nostrFallbackEnabled: StateFlow<Boolean> = _nostrFallbackEnabled.asStateFlow()

    fun setLowDataMode(on: Boolean) {
        prefs.edit().putBoolean(KEY_LOW_DATA, on).apply()
        // The flow is set to the same value that was just stored, so a collector never sees a
        // value that differs from the persisted one.
        _lowDataMode.value = on
    }

    fun setCompressVoice8k(on: Boolean) {
        prefs.edit().putBoolean(KEY_VOICE_8K, on).apply()
        _compressVoice8k.value = on
    }

    fun setCompressImagesTo1080p(on: Boolean) {
        prefs.edit().putBoolean(KEY_IMG_1080, on).apply()
        _compressImagesTo1080p.value = on
    }

    fun setStripImageExif(on: Boolean) {
        prefs.edit().putBoolean(KEY_STRIP_EXIF, on).apply()
        _stripImageExif.value = on
    }

    fun setAutoDeleteOlderThanDays(days: Int) {
        // The value is clamped to 1..3650 days, so 0 becomes 1 and 5000 becomes 3650, and 1 is the
        // shortest retention that can be stored.
        val clamped = days.coerceIn(1, 3650)
        prefs.edit().putInt(KEY_AUTO_DELETE_DAYS, clamped).apply()
        _autoDeleteOlderThanDays.value = clamped
    }

    fun setStorageCapMB(mb: Int) {
        // The value is clamped to 1..100000, so -10 becomes 1 and 250000 becomes 100000, and the
        // stored cap is never zero or negative.
        val clamped = mb.coerceIn(1, 100_000)
        prefs.edit().putInt(KEY_STORAGE_CAP_MB, clamped).apply()
        _storageCapMB.value = clamped
    }

    fun setNostrFallbackEnabled(on: Boolean) {
        prefs.edit().putBoolean(KEY_NOSTR_FALLBACK, on).apply()
        _nostrFallbackEnabled.value = on
    }

    /**
     * Helper for transport-selection code: the Nostr transport is used
     * only when the Nostr fallback is enabled and low-data mode is off.
     */
    fun shouldUseNostr(): Boolean =
        _nostrFallbackEnabled.value && !_lowDataMode.value

    companion object {
        const val PREFS_NAME = "hoppr_data_savings"

        /**
         * These defaults are public and also serve as read fallbacks, so changing one alters the
         * behaviour for every user who has never set that option.
         */
        const val DEFAULT_LOW_DATA = false
        const val DEFAULT_VOICE_8K = true
        const val DEFAULT_IMG_1080 = true
        const val DEFAULT_STRIP_EXIF = true
        const val DEFAULT_AUTO_DELETE_DAYS = 30
        const val DEFAULT_STORAGE_CAP_MB = 50
        const val DEFAULT_NOSTR_FALLBACK = true

        /**
         * The key strings identify data already stored; renaming one orphans the saved value, and
         * that setting falls back to its default.
         */
        private const val KEY_LOW_DATA = "low_data_mode"
        private const val KEY_VOICE_8K = "compress_voice_8k"
        private const val KEY_IMG_1080 = "compress_images_1080p"
        private const val KEY_STRIP_EXIF = "strip_image_exif"
        private const val KEY_AUTO_DELETE_DAYS = "auto_delete_older_than_days"
        private const val KEY_STORAGE_CAP_MB = "storage_cap_mb"
        private const val KEY_NOSTR_FALLBACK = "nostr_fallback_enabled"
    }
}
