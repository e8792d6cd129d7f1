/*
 * Reads the verbose logging flag from a private preferences file at init; it is false when the
 * flag was never saved.
 */
package chat.hoppr.android.ui.debug

import android.content.Context

/**
 * Developer settings; verbose logging is off unless turned on.
 */
object DebugPreferenceManager {
    private const val PREFS_NAME = "hoppr_debug"
    private const val KEY_VERBOSE = "verbose_logging"

    @Volatile
    private var verboseLogging: Boolean = false

    fun init(context: Context) {
        verboseLogging = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_VERBOSE, false)
    }
}
