/*
 * Reads the saved set of subscribed geohashes from a private preferences file and publishes it
 * through the volatile field; with no saved set, it stays empty.
 */
package chat.hoppr.android.nostr

import android.content.Context

/**
 * Location notes: restores the geohashes the user last subscribed to.
 */
object LocationNotesInitializer {
    private const val PREFS_NAME = "hoppr_location_notes"
    private const val KEY_SUBSCRIBED = "subscribed_geohashes"

    @Volatile
    private var subscribedGeohashes: Set<String> = emptySet()

    fun initialize(context: Context) {
        subscribedGeohashes = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getStringSet(KEY_SUBSCRIBED, null)?.toSet() ?: emptySet()
    }
}
