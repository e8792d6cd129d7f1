package chat.hoppr.android.features.stars

/**
 * A starred (bookmarked) message, persisted only on the device.
 *
 * @property messageId The row `messageId` of the starred message. Unique key —
 *   starring the same message twice toggles it off, never duplicates.
 * @property chatId The chat the message lives in.
 * @property chatLabel Display label of that chat, or null.
 * @property starredAt Wall-clock millis the message was starred (sort key —
 *   newest star first).
 * @property snippet Short one-line preview of the message body for the row.
 */
data class StarredMessage(
    val messageId: String,
    val chatId: String,
    val chatLabel: String?,
    val starredAt: Long,
    val snippet: String,
) {
    companion object {
        /** Max snippet length (chars) before truncation. */
        const val SNIPPET_MAX_LEN = 80

        /**
         * Build a [StarredMessage] from a message body. [body] is collapsed to
         * a single line of at most [SNIPPET_MAX_LEN] characters; longer bodies
         * are truncated.
         *
         * @param messageId The message row's stable ID.
         * @param chatId The chat it lives in.
         * @param chatLabel Display label of that chat, or null.
         * @param body The message text.
         * @return The [StarredMessage] record, stamped with the current time.
         */
        fun make(
            messageId: String,
            chatId: String,
            chatLabel: String?,
            body: String,
        ): StarredMessage {
            // Collapse newlines / runs of whitespace so the snippet is one line.
            val trimmed = body.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ')
                .trim()
            // Appends a space only when the previous char is not a space, so "a\r\n\tb" becomes "a
            // b" and then "a b". Leading and trailing spaces were already trimmed, and an empty
            // body gives an empty snippet.
            val singleLine = trimmed
                // Collapse runs of spaces into a single space.
                .fold(StringBuilder(trimmed.length)) { acc, c ->
                    if (c != ' ' || (acc.isEmpty() || acc.last() != ' ')) acc.append(c)
                    acc
                }
                .toString()
            // This is a hard cut on UTF-16 chars with no ellipsis, so a 100-char line keeps only
            // its first 80 chars.
            val snippet = if (singleLine.length > SNIPPET_MAX_LEN) {
                singleLine.substring(0, SNIPPET_MAX_LEN)
            } else {
                singleLine
            }
            // The star time comes from the wall clock, so all() orders entries by this value
            // rather than by the order they were added.
            return StarredMessage(
                messageId = messageId,
                chatId = chatId,
                chatLabel = chatLabel,
                starredAt = System.currentTimeMillis(),
                snippet = snippet,
            )
        }
    }
}
