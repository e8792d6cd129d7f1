package chat.hoppr.android.features.summarize

/**
 * Result of a channel summary call. Three mutually-exclusive cases.
 */
sealed class SummaryOutcome {
    /** Successful generation. [backend] tells which engine produced it. */
    data class Text(val content: String, val backend: SummaryBackend) : SummaryOutcome()

    /** No summary could be produced; [reason] explains why. */
    data class Unavailable(val reason: String) : SummaryOutcome()

    /** Summary generation failed with [message]. */
    data class Error(val message: String) : SummaryOutcome()
}
