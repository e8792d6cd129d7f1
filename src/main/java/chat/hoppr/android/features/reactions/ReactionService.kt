/*
 * Keeps reactions in memory per message id, guarded by one Mutex, and publishes each newly stored
 * reaction on a shared flow. Local and remote reactions are deduplicated by reactor plus emoji.
 * Only addLocal removes entries, toggling a repeated reaction off; recordRemote only adds.
 */
package chat.hoppr.android.features.reactions

import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ReactionService {

    private val mutex = Mutex()
    private val byMessage = mutableMapOf<String, MutableSet<Reaction>>()

    /**
     * With 64 extra slots and tryEmit, a full buffer drops the flow event; the reaction stays
     * stored.
     */
    private val _events = MutableSharedFlow<Reaction>(extraBufferCapacity = 64)

    // Reacting again with the same emoji removes the earlier reaction and returns null.
    suspend fun addLocal(
        messageId: String,
        emoji: String,
        reactorPubkey: String
    ): Reaction? = mutex.withLock {
        val list = byMessage.getOrPut(messageId) { mutableSetOf() }
        val existing = list.find { it.reactor == reactorPubkey && it.emoji == emoji }
        // A removal emits nothing on the flow.
        if (existing != null) {
            list.remove(existing)
            return null
        }
        val reaction = Reaction(
            id = UUID.randomUUID().toString(),
            messageId = messageId,
            reactor = reactorPubkey,
            emoji = emoji,
            timestamp = System.currentTimeMillis()
        )
        list.add(reaction)
        _events.tryEmit(reaction)
        return reaction
    }

    suspend fun recordRemote(reaction: Reaction) = mutex.withLock {
        val list = byMessage.getOrPut(reaction.messageId) { mutableSetOf() }
        // Matching reactor and emoji is enough to ignore it, whatever its id or timestamp.
        val exists = list.any { it.reactor == reaction.reactor && it.emoji == reaction.emoji }
        if (!exists) {
            list.add(reaction)
            _events.tryEmit(reaction)
        }
    }

    suspend fun reactions(messageId: String): List<Reaction> = mutex.withLock {
        // Returns a sorted copy, oldest first, so callers never hold the guarded set; an unknown
        // message gives an empty list.
        byMessage[messageId]?.sortedBy { it.timestamp } ?: emptyList()
    }

    fun flow(): SharedFlow<Reaction> = _events.asSharedFlow()
}
