/*
 * Keeps each chat's pinned messages as a JSON array string in private SharedPreferences, one key
 * per chat, and rewrites the whole list on every change. Local pin and unpin calls and remote
 * record calls all run under one Mutex, so each load, modify and save sequence finishes before the
 * next begins. Each change that is saved also emits a PinEvent to the shared flow returned by
 * events().
 */
package chat.hoppr.android.features.pins

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

/**
 * Per-channel pins. Persists through [android.content.SharedPreferences]
 * keyed by `pins.<chatId>`; up to three per channel. Mutations are
 * serialised with an internal [Mutex] and broadcast as [PinEvent]s.
 */
class PinnedMessageService(context: Context) {

    private companion object {
        const val PREFS_NAME = "hoppr_pins"
        const val KEY_ID = "id"
        const val KEY_MID = "mid"
        const val KEY_BY = "by"
        const val KEY_AT = "at"
        const val KEY_ORDER = "o"
    }

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val mutex = Mutex()

    /**
     * tryEmit never suspends. With the default overflow policy it returns false, losing the event,
     * once 64 events wait on a slow collector, and every caller ignores that result.
     */
    private val _events = MutableSharedFlow<PinEvent>(extraBufferCapacity = 64)

    fun events(): Flow<PinEvent> = _events.asSharedFlow()

    suspend fun pin(chatId: String, messageId: String, author: String): PinnedMessageRecord =
        mutex.withLock {
            val current = loadList(chatId).toMutableList()
            // Re-pinning a message returns its stored record and emits nothing, so this check runs
            // before the limit check and succeeds even when the chat is full.
            current.firstOrNull { it.messageId == messageId }?.let { return@withLock it }
            if (current.size >= MAX_PINS_PER_CHAT) throw PinError.LimitReached
            val record = PinnedMessageRecord(
                id = UUID.randomUUID().toString(),
                chatId = chatId,
                messageId = messageId,
                pinnedBy = author,
                pinnedAt = System.currentTimeMillis(),
                order = current.size,
            )
            current.add(record)
            saveList(chatId, reindex(current))
            _events.tryEmit(PinEvent.Pinned(record))
            record
        }

    suspend fun unpin(chatId: String, messageId: String): Unit = mutex.withLock {
        val current = loadList(chatId)
        val filtered = current.filterNot { it.messageId == messageId }
        // An unchanged size means no pin matched, so the save and the Unpinned event are skipped.
        if (filtered.size == current.size) return@withLock
        saveList(chatId, reindex(filtered.toMutableList()))
        _events.tryEmit(PinEvent.Unpinned(chatId, messageId))
    }

    suspend fun pinned(chatId: String): List<PinnedMessageRecord> = mutex.withLock {
        loadList(chatId).sortedBy { it.order }
    }

    /** Apply a remote pin event; when full, the oldest pin is evicted first. */
    suspend fun recordRemote(record: PinnedMessageRecord): Unit = mutex.withLock {
        val current = loadList(record.chatId).toMutableList()
        // Matching on either message id or record id makes a replayed remote event a no-op.
        if (current.any { it.messageId == record.messageId || it.id == record.id }) return@withLock
        if (current.size >= MAX_PINS_PER_CHAT) {
            // Eviction picks the earliest pinnedAt, not the lowest order, and its Unpinned event
            // goes out before the Pinned event for the new record.
            current.minByOrNull { it.pinnedAt }?.let { oldest ->
                current.remove(oldest)
                _events.tryEmit(PinEvent.Unpinned(oldest.chatId, oldest.messageId))
            }
        }
        current.add(record)
        saveList(record.chatId, reindex(current))
        _events.tryEmit(PinEvent.Pinned(record))
    }

    suspend fun recordRemoteUnpin(chatId: String, messageId: String): Unit = mutex.withLock {
        val current = loadList(chatId)
        val filtered = current.filterNot { it.messageId == messageId }
        if (filtered.size == current.size) return@withLock
        saveList(chatId, reindex(filtered.toMutableList()))
        _events.tryEmit(PinEvent.Unpinned(chatId, messageId))
    }

    /**
     * Sorts by stored order and renumbers from zero to close gaps, e.g. orders 0 and 2 become 0
     * and 1. A remote record keeps its own order, so ties keep list position because sortedBy is
     * stable.
     */
    private fun reindex(list: MutableList<PinnedMessageRecord>): List<PinnedMessageRecord> =
        list.sortedBy { it.order }.mapIndexed { idx, item ->
            if (item.order == idx) item else item.copy(order = idx)
        }

    private fun keyFor(chatId: String) = "pins.$chatId"

    private fun loadList(chatId: String): List<PinnedMessageRecord> {
        // A missing key reads as an empty list, matching saveList, which removes the key when the
        // list is empty.
        val raw = prefs.getString(keyFor(chatId), null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            List(arr.length()) { i ->
                val obj = arr.getJSONObject(i)
                PinnedMessageRecord(
                    id = obj.getString(KEY_ID),
                    chatId = chatId,
                    messageId = obj.getString(KEY_MID),
                    pinnedBy = obj.getString(KEY_BY),
                    pinnedAt = obj.getLong(KEY_AT),
                    order = obj.optInt(KEY_ORDER, i),
                )
            }
        } catch (e: JSONException) { emptyList() }
    }

    private fun saveList(chatId: String, list: List<PinnedMessageRecord>) {
        val editor = prefs.edit()
        if (list.isEmpty()) {
            editor.remove(keyFor(chatId))
        } else {
            val arr = JSONArray()
            list.forEach {
                arr.put(JSONObject().apply {
                    put(KEY_ID, it.id)
                    put(KEY_MID, it.messageId)
                    put(KEY_BY, it.pinnedBy)
                    put(KEY_AT, it.pinnedAt)
                    put(KEY_ORDER, it.order)
                })
            }
            editor.putString(keyFor(chatId), arr.toString())
        }
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so the next loadList under the mutex sees this change.
        editor.apply()
    }
}
