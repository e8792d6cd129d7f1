/*
 * Holds one chat message; the summarizer renders it as "author: body".
 */
package chat.hoppr.android.features.summarize

data class ChatMessageLite(
    val author: String,
    val body: String,
    val timestamp: Long,
)
