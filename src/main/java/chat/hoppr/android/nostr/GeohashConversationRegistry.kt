/*
 * Loads every entry of its preferences file as conversation-key-to-geohash pairs, skips values
 * that are not Strings, and replaces the volatile map in one write.
 */
package chat.hoppr.android.nostr

import android.content.Context

/**
 * Which geohash each geohash conversation belongs to (conversation key to geohash).
 */
object GeohashConversationRegistry {
    private const val PREFS_NAME = "hoppr_geohash_conversations"

    @Volatile
    private var conversations: Map<String, String> = emptyMap()

    fun initialize(context: Context) {
        conversations = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).all
            .mapNotNull { (key, geohash) -> (geohash as? String)?.let { key to it } }
            .toMap()
    }
}
