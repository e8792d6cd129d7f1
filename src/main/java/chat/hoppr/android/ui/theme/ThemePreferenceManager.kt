/*
 * Reads the saved theme string at init, falling back to system when the key is missing and when
 * the stored value is null.
 */
package chat.hoppr.android.ui.theme

import android.content.Context

/**
 * The saved theme choice: "system", "light" or "dark".
 */
object ThemePreferenceManager {
    private const val PREFS_NAME = "hoppr_theme"
    private const val KEY_THEME = "theme_preference"
    private const val DEFAULT_THEME = "system"

    @Volatile
    private var themePreference: String = DEFAULT_THEME

    fun init(context: Context) {
        themePreference = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_THEME, DEFAULT_THEME) ?: DEFAULT_THEME
    }
}
