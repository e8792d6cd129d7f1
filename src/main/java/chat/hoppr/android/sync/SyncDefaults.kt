package chat.hoppr.android.sync

/**
 * Default and maximum filter sizes and the default false-positive rate used for sync.
 */
object SyncDefaults {
    const val DEFAULT_FILTER_BYTES = 256
    /**
     * In percent, so 1.0 means a 0.01 false-positive probability.
     */
    const val DEFAULT_FPR_PERCENT = 1.0
    const val MAX_ACCEPT_FILTER_BYTES = 1024
}
