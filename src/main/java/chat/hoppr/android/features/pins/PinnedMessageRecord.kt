/*
 * Records a message pinned in a chat, alongside a per-chat pin limit.
 */
package chat.hoppr.android.features.pins

const val MAX_PINS_PER_CHAT = 3

data class PinnedMessageRecord(
    val id: String,
    val chatId: String,
    val messageId: String,
    val pinnedBy: String,
    val pinnedAt: Long,
    val order: Int,
)
