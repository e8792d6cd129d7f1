/*
 * Records message deletions as tombstones keyed by target message id, both from local requests and
 * from deletes received from relays. Both paths run under one mutex: they check for an existing
 * tombstone, verify the sender and the seven-day limit, then store the tombstone and notify the
 * media callback. Lookups read the map without the mutex.
 */
package chat.hoppr.android.features.messagedelete

import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Author-driven; verify-don't-trust is enforced here. */
class MessageDeleteService {
    /**
     * Makes the existence check, verification and insert atomic, so two concurrent deletes of one
     * message store only one tombstone.
     */
    private val mutex = Mutex()
    private val tombstones = Collections.synchronizedMap(LinkedHashMap<String, MessageTombstone>())   // keyed by targetMessageId
    /**
     * Runs while the mutex is held, and kotlinx Mutex is not reentrant, so a callback that calls
     * delete or recordRemoteTombstone would suspend forever.
     */
    var onTombstoneForMedia: ((targetId: String) -> Unit)? = null

    /**
     * Author-driven delete. Enforces verify-don't-trust for EVERYONE-scoped deletes.
     *
     * [originalAuthor]  = the stored pubkey/alias of the original message's sender
     * [author]          = the pubkey/alias making this delete request
     * [originalSentAt]  = epoch_ms of the original message
     */
    suspend fun delete(
        messageId: String, scope: DeleteScope, author: String,
        originalSentAt: Long, originalAuthor: String,
    ): MessageTombstone? = mutex.withLock {
        // The first tombstone wins, so a LOCAL_ONLY delete blocks a later EVERYONE delete of the
        // same message.
        if (messageId in tombstones) return@withLock null  // already tombstoned — idempotent

        // ── verify-don't-trust (EVERYONE scope only) ─────────────────────────────────────
        if (scope == DeleteScope.EVERYONE) {
            // 1. Author must match the original sender
            if (author != originalAuthor) return@withLock null
            // 2. Must be within the 7-day window
            if (System.currentTimeMillis() - originalSentAt > SEVEN_DAYS_MS) return@withLock null
        }

        // LOCAL_ONLY requests reach this point without any author or age check.
        val t = MessageTombstone(
            id = UUID.randomUUID().toString(),
            targetMessageId = messageId,
            author = author,
            deletedAt = System.currentTimeMillis(),
            scope = scope,
        )
        tombstones[messageId] = t
        onTombstoneForMedia?.invoke(messageId)
        t
    }

    /**
     * Apply a delete received from a relay, verified like [delete]: its author must be
     * [originalAuthor], and an EVERYONE delete must fall within the 7-day window.
     */
    suspend fun recordRemoteTombstone(t: MessageTombstone, originalSentAt: Long, originalAuthor: String): Unit = mutex.withLock {
        if (t.targetMessageId in tombstones) return@withLock
        // Unlike delete, the author check here also applies to LOCAL_ONLY tombstones, and the
        // received id and deletedAt are stored unchanged.
        if (t.author != originalAuthor) return@withLock
        if (t.scope == DeleteScope.EVERYONE && System.currentTimeMillis() - originalSentAt > SEVEN_DAYS_MS) return@withLock
        tombstones[t.targetMessageId] = t
        onTombstoneForMedia?.invoke(t.targetMessageId)
    }

    fun isDeleted(messageId: String): Boolean = messageId in tombstones
    fun scope(messageId: String): DeleteScope? = tombstones[messageId]?.scope

    companion object {
        /**
         * 7 × 24 × 3600 × 1000; a message exactly this old still passes because the checks use a
         * strict greater-than.
         */
        private const val SEVEN_DAYS_MS: Long = 604_800_000L
    }
}
