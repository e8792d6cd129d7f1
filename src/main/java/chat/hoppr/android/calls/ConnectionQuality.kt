package chat.hoppr.android.calls

/**
 * Coarse connection-quality bucket for an active call.
 */
enum class ConnectionQuality {
    /**
     * Declared from best to worst, so ordinal order follows quality.
     */
    GOOD,
    FAIR,
    POOR,
}
