package chat.hoppr.android.features.datasavings

/**
 * Purge messages older than
 * [DataSavingsSettings.autoDeleteOlderThanDays].
 *
 * Pure-computational core — the actual delete is performed by the
 * caller-supplied [onShouldDelete] hook. Callers invoke [runPurge] with
 * the candidate rows.
 */
class MessagePurgeService(
    private val settings: DataSavingsSettings,
    private val onShouldDelete: suspend (String) -> Unit,
) {
    /**
     * Iterate [messageIdsWithTimestamps] and call [onShouldDelete] for
     * any row older than the configured retention window relative to
     * [nowMillis]. Returns the number of rows passed to [onShouldDelete].
     */
    suspend fun runPurge(
        messageIdsWithTimestamps: List<Pair<String, Long>>,
        nowMillis: Long = System.currentTimeMillis(),
    ): Int {
        val days = settings.autoDeleteOlderThanDays.value
        if (days <= 0) return 0
        // Days times MS_PER_DAY is computed as a Long. 30 days is 2,592,000,000 ms, which is
        // beyond Int range.
        val cutoffMs = days * MS_PER_DAY
        var purged = 0
        for ((id, ts) in messageIdsWithTimestamps) {
            // Only rows strictly older than the window are deleted. A row exactly at the cutoff,
            // or one with a future timestamp, is kept.
            if (nowMillis - ts > cutoffMs) {
                onShouldDelete(id)
                purged += 1
            }
        }
        return purged
    }

    companion object {
        const val MS_PER_DAY: Long = 86_400_000L
    }
}
