package chat.hoppr.android.nostr

import android.content.Context

/**
 * The known Nostr relays, read from the bundled asset of relay URLs (one per line).
 */
object RelayDirectory {
    private const val ASSET_NAME = "nostr_relays.txt"

    @Volatile
    private var relayUrls: List<String> = emptyList()

    fun initialize(context: Context) {
        relayUrls = context.assets.open(ASSET_NAME).bufferedReader().useLines { lines ->
            lines.map { it.trim() }.filter { it.startsWith("wss://") }.toList()
        }
    }
}
