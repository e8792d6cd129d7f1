/*
 * Loads the saved set of favorite peer keys from a private preferences file into memory. A missing
 * key leaves the set empty, and the @Volatile field is replaced as a whole.
 */
package chat.hoppr.android.favorites

import android.content.Context

/**
 * Favorite peers, restored from their own preferences file at startup.
 */
object FavoritesPersistenceService {
    private const val PREFS_NAME = "hoppr_favorites"
    private const val KEY_FAVORITES = "favorite_peer_keys"

    @Volatile
    private var favoritePeerKeys: Set<String> = emptySet()

    fun initialize(context: Context) {
        favoritePeerKeys = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getStringSet(KEY_FAVORITES, null)?.toSet() ?: emptySet()
    }
}
