/*
 * Holds one process-wide instance that keeps the application context and the Tor mode read from
 * its preferences at init. Until init runs, the mode is OFF and the context is null.
 */
package chat.hoppr.android.net

import android.app.Application
import android.content.Context

/**
 * Process-wide Tor manager. Keeps the application context and the saved Tor mode, which is off
 * until the user turns it on.
 */
class ArtiTorManager private constructor() {
    private var appContext: Context? = null
    private var torMode: String = MODE_OFF

    fun init(application: Application) {
        appContext = application.applicationContext
        torMode = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_TOR_MODE, MODE_OFF) ?: MODE_OFF
    }

    companion object {
        private const val PREFS_NAME = "hoppr_tor"
        private const val KEY_TOR_MODE = "tor_mode"
        private const val MODE_OFF = "OFF"

        @Volatile
        private var instance: ArtiTorManager? = null

        /**
         * Double-checked: the volatile read skips the lock once the instance is set, and the
         * second check inside the lock stops two threads from creating two instances.
         */
        fun getInstance(): ArtiTorManager =
            instance ?: synchronized(this) { instance ?: ArtiTorManager().also { instance = it } }
    }
}
