package chat.hoppr.android.features.summarize

import kotlin.math.sqrt

/**
 * Offline fallback summarizer. No native deps, no model download.
 *
 * Algorithm:
 *   1. Pick the top N messages by a recency × length score.
 *   2. Collapse whitespace and truncate each to ~140 chars; ellipsize.
 *   3. Format with the requested style:
 *        • bullets:   "• alice: blah…" separated by newlines
 *        • paragraph: "alice: blah… bob: blah…" joined with spaces
 */
internal object HeuristicSummarizer {

    private const val CLIP_CHARS = 140
    private const val TOP_N = 3

    /**
     * Returns the summary text. Never empty unless [messages] is empty.
     */
    fun summarize(messages: List<ChatMessageLite>, style: SummaryStyle): String {
        if (messages.isEmpty()) return ""
        val top = pickTop(messages)
        val lines = top.map { msg -> "${msg.author}: ${msg.body.clip(CLIP_CHARS)}" }
        return when (style) {
            SummaryStyle.BULLET_LIST -> lines.joinToString("\n") { "• $it" }
            SummaryStyle.PARAGRAPH -> lines.joinToString(" ")
        }
    }

    internal fun pickTop(messages: List<ChatMessageLite>): List<ChatMessageLite> {
        if (messages.size <= TOP_N) return messages.sortedBy { it.timestamp }
        // Recency is normalized to [0,1] across the window and mapped to a factor
        // of 0.5..1, which scales the square root of the body length.
        val minTs = messages.minOf { it.timestamp }
        val maxTs = messages.maxOf { it.timestamp }
        // Identical timestamps would give a zero span; clamping to 1 makes every freshness 0
        // instead of dividing by zero.
        val span = (maxTs - minTs).coerceAtLeast(1L)
        return messages
            .map { msg ->
                val freshness = (msg.timestamp - minTs).toDouble() / span
                val lengthBoost = sqrt(msg.body.length.toDouble().coerceAtLeast(1.0))
                // Example: a 100-char newest message scores 1.0 × 10 = 10, while the same body at
                // the oldest timestamp scores 0.5 × 10 = 5.
                msg to (freshness * 0.5 + 0.5) * lengthBoost
            }
            .sortedByDescending { it.second }
            .take(TOP_N)
            .map { it.first }
            .sortedBy { it.timestamp }
    }

    private fun String.clip(max: Int): String {
        val collapsed = replace(Regex("\\s+"), " ").trim()
        if (collapsed.length <= max) return collapsed
        // Cutting at max - 1 leaves room for the ellipsis, so the result is at most max chars.
        return collapsed.substring(0, max - 1).trimEnd() + "…"
    }
}
