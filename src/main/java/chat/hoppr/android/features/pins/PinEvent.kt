package chat.hoppr.android.features.pins

/**
 * A pin-store mutation.
 */
sealed class PinEvent {

    /** A pin was added. */
    public data class Pinned(val record: PinnedMessageRecord) : PinEvent()

    /** A pin was removed. [messageId] is the unpinned message; [chatId] its conversation. */
    public data class Unpinned(val chatId: String, val messageId: String) : PinEvent()
}
