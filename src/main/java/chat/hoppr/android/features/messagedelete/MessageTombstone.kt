package chat.hoppr.android.features.messagedelete

/**
 * Record that [targetMessageId] was deleted by [author] at [deletedAt] (epoch ms).
 */
data class MessageTombstone(
    val id: String,
    val targetMessageId: String,
    val author: String,
    val deletedAt: Long,
    val scope: DeleteScope,
)
