package chat.hoppr.android.features.summarize

/**
 * Output style. Drives the heuristic fallback's formatting too — bullets get
 * "• name: blah…" lines, paragraphs get a single joined string.
 */
enum class SummaryStyle { BULLET_LIST, PARAGRAPH }
