/*
 * Keeps an in-memory revision list per original message ID. applyLocalEdit checks authorship and
 * age, then appends the next numbered revision. recordRemoteEdit merges incoming revisions,
 * dropping repeated IDs and keeping index order. The readers report the highest-index revision.
 * Writers run under the coroutine Mutex and then the revisions monitor, while readers take only
 * the monitor.
 */
package chat.hoppr.android.features.messageedit

import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Tracks the revision history of edited messages.
 *
 * Only the original author may edit a message, and only within a 24-hour
 * wall-clock window (EDIT_WINDOW_MS) after it was sent.
 */
class MessageEditService {
    private val mutex = Mutex()

    // key = original message ID, value = ordered revision history
    private val revisions = mutableMapOf<String, MutableList<MessageEdit>>()

    /**
     * Apply a local edit to the user's own message within the 24h wall-clock
     * window. Returns the new MessageEdit, or null if the edit is not allowed
     * or not by the author.
     */
    suspend fun applyLocalEdit(
        messageId: String,
        newBody: String,
        author: String,
        originalSentAt: Long,
        originalAuthor: String,
    ): MessageEdit? {
        if (author != originalAuthor) return null
        val now = System.currentTimeMillis()
        // Uses the caller-supplied send time: a message sent at T is editable up to T+86_400_000
        // inclusive, and at T+86_400_001 this returns null without touching any state.
        if (now - originalSentAt > EDIT_WINDOW_MS) return null // window closed

        // The authorship and window checks run before locking, so rejected edits never wait on the
        // mutex.
        return mutex.withLock {
            synchronized(revisions) {
                val list = revisions.getOrPut(messageId) { mutableListOf() }
                // The index is one past the highest existing one, not the list size: an empty list
                // gives 1, and recorded remote revisions 1 and 3 give 4.
                val nextIndex = (list.maxOfOrNull { it.revisionIndex } ?: 0) + 1
                val edit = MessageEdit(
                    id = UUID.randomUUID().toString(),
                    originalMessageId = messageId,
                    revisionIndex = nextIndex,
                    newBody = newBody,
                    editedAt = System.currentTimeMillis(),
                    author = author,
                )
                list.add(edit)
                edit
            }
        }
    }

    /**
     * Record an edit received remotely.
     * Deduplicates by edit id and keeps ordering by revision index.
     */
    suspend fun recordRemoteEdit(edit: MessageEdit) {
        mutex.withLock {
            synchronized(revisions) {
                val list = revisions.getOrPut(edit.originalMessageId) { mutableListOf() }
                // withLock and synchronized are inline, so this return exits recordRemoteEdit and
                // releases both locks.
                if (list.any { it.id == edit.id }) return // duplicate
                list.add(edit)
                // sortBy is stable, so revisions sharing an index keep arrival order; a single
                // entry needs no sort.
                if (list.size > 1) list.sortBy { it.revisionIndex }
            }
        }
    }

    // The readers below take the revisions lock that the writers hold inside the mutex, so a UI
    // read never walks a list while a remote edit is added or sorted.

    /** Get the latest body text for a message, or original if never edited. */
    fun latestBody(messageId: String, originalBody: String): String = synchronized(revisions) {
        val list = revisions[messageId] ?: return originalBody
        // This picks by revision index rather than list position, so the result holds whatever
        // order the list is in.
        val latest = list.maxByOrNull { it.revisionIndex }
        return latest?.newBody ?: originalBody
    }

    /** How many times has this message been edited? */
    fun editCount(messageId: String): Int = synchronized(revisions) { revisions[messageId]?.size ?: 0 }

    /** When was the most recent edit? */
    fun editedAt(messageId: String): Long? =
        synchronized(revisions) { revisions[messageId]?.maxByOrNull { it.revisionIndex }?.editedAt }

    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86_400_000 ms, compared against the wall-clock difference in
         * applyLocalEdit.
         */
        const val EDIT_WINDOW_MS = 24 * 60 * 60 * 1000L // 24 hours
    }
}
