package chat.hoppr.android.features.pins

/**
 * Typed pin-store errors.
 */
sealed class PinError(message: String) : RuntimeException(message) {

    /** The chat already holds the maximum number of pinned messages. */
    public object LimitReached : PinError("A chat can hold at most 3 pinned messages.")
}
