package chat.hoppr.android.features.privacy

import android.content.Context
import android.content.SharedPreferences
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Privacy Shield: owns the FLAG_SECURE window flag.
 *
 * Persisted to `SharedPreferences("hoppr_privacy_shield").privacyShieldEnabled`, default
 * `true` (flag set). Off removes the flag. The flag is set on the Activity window so it
 * applies to the entire app window, not a single composable.
 * [onPause] sets [isShielded] = true when the app loses focus;
 * [onResume] clears it when the app returns.
 */
class PrivacyShieldController(
    private val appContext: Context,
) : ViewModel(), DefaultLifecycleObserver {

    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Read once at construction; a missing key counts as enabled.
     */
    private val _isEnabled = MutableStateFlow(
        prefs.getBoolean(KEY_ENABLED, true),
    )
    val isEnabled: StateFlow<Boolean> = _isEnabled.asStateFlow()

    // Flips true on onPause (about to go to recents/background) and false
    // on onResume (app returned to foreground).
    private val _isShielded = MutableStateFlow(false)
    val isShielded: StateFlow<Boolean> = _isShielded.asStateFlow()

    /**
     * Flip the Privacy Shield on/off and persist it. Applying the window
     * flag is the caller's job via [applyTo] (it needs the host Activity).
     */
    fun setEnabled(on: Boolean) {
        // apply() writes to disk in the background while the flow updates at once, so readers can
        // see the new value before it is stored.
        prefs.edit().putBoolean(KEY_ENABLED, on).apply()
        _isEnabled.value = on
    }

    /**
     * Apply the current state to [activity]'s window — FLAG_SECURE
     * when on (blocks recents thumbnails + screenshots), cleared when off.
     */
    fun applyTo(activity: ComponentActivity) {
        // Reads the value at call time, so this must run again after setEnabled for the window to
        // change. Repeated calls are harmless.
        if (_isEnabled.value) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    // ── DefaultLifecycleObserver ───────────────────────────────────────────────

    override fun onPause(owner: LifecycleOwner) {
        // Set whether or not the shield is enabled.
        _isShielded.value = true
    }

    override fun onResume(owner: LifecycleOwner) {
        _isShielded.value = false
    }

    companion object {
        /**
         * Renaming either key orphans the stored choice, which then falls back to enabled.
         */
        private const val PREFS_NAME = "hoppr_privacy_shield"
        private const val KEY_ENABLED = "privacyShieldEnabled"
    }
}
