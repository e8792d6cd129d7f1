/*
 * Loads every entry of its preferences file as alias-to-geohash pairs, drops any entry whose value
 * is not a String, and replaces the volatile map in one write.
 */
package chat.hoppr.android.nostr

import android.content.Context

/**
 * Aliases the user gave to geohash channels (alias to geohash).
 */
object GeohashAliasRegistry {
    private const val PREFS_NAME = "hoppr_geohash_aliases"

    @Volatile
    private var aliases: Map<String, String> = emptyMap()

    fun initialize(context: Context) {
        aliases = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).all
            .mapNotNull { (alias, geohash) -> (geohash as? String)?.let { alias to it } }
            .toMap()
    }
}
