package chat.hoppr.android.features.summarize

/**
 * Which backend produced the [SummaryOutcome.Text].
 */
enum class SummaryBackend { GEMINI_NANO, HEURISTIC }
