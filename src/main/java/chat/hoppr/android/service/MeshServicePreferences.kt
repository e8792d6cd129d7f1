/*
 * Reads whether the mesh may keep running in the background from its preferences file, defaulting
 * to true when nothing is saved.
 */
package chat.hoppr.android.service

import android.content.Context

/**
 * Whether the mesh keeps running in the background; on unless the user turns it off.
 */
object MeshServicePreferences {
    private const val PREFS_NAME = "hoppr_mesh_service"
    private const val KEY_BACKGROUND = "background_enabled"

    @Volatile
    private var backgroundEnabled: Boolean = true

    fun init(context: Context) {
        backgroundEnabled = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_BACKGROUND, true)
    }
}
