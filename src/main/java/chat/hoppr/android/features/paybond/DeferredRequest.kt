package chat.hoppr.android.features.paybond

/**
 * A pending DM request from a sender, holding only a preview of the first
 * message and the time it arrived.
 */
data class DeferredRequest(
    val senderPubkey: String,
    val firstMessagePreview: String,
    val firstMessageAt: Long,
)
