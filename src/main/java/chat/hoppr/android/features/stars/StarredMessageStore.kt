package chat.hoppr.android.features.stars

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Atomic-rename-on-write JSON store for the user's starred messages.
 *
 * Stars are kept only on the device.
 *
 * Storage layout:
 * ```
 *   filesDir/
 *     hoppr/
 *       stars.json
 *   ```
 *
 * All writes use the atomic-rename pattern (temp + fsync + rename). The JSON
 * tolerates a missing file. All mutations + persistence happen on the caller's
 * thread under a lock.
 */
class StarredMessageStore(private val appContext: Context) {

    companion object {
        private const val TAG = "StarredMessageStore"
        private const val STARS_DIR = "hoppr"
        private const val STARS_FILE = "stars.json"
        private const val STARS_FILE_TMP = "stars.json.tmp"

        private fun starsDir(appContext: Context): File = File(appContext.filesDir, STARS_DIR)

        /**
         * If the first rename fails, the existing target is deleted and the rename retried. A
         * second failure throws IllegalStateException, which persist catches and logs.
         */
        private fun atomicRename(src: File, dst: File) {
            if (src.renameTo(dst)) return
            if (dst.exists()) dst.delete()
            check(src.renameTo(dst)) { "atomic rename failed for ${src.name}" }
        }

        /**
         * Any failure, including one malformed entry or missing field, makes the whole load return
         * an empty list. The next persist then overwrites the file.
         */
        private fun loadFromDisk(appContext: Context): List<StarredMessage> {
            return try {
                val file = File(starsDir(appContext), STARS_FILE)
                if (!file.exists()) return emptyList()
                val text = file.readText(Charsets.UTF_8)
                if (text.isBlank()) return emptyList()
                val arr = JSONArray(text)
                buildList(arr.length()) {
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        // chatLabel is optional because persist omits the key when the label is
                        // null.
                        add(
                            StarredMessage(
                                messageId = obj.getString("messageId"),
                                chatId = obj.getString("chatId"),
                                chatLabel = if (obj.has("chatLabel")) obj.optString("chatLabel", null) else null,
                                starredAt = obj.getLong("starredAt"),
                                snippet = obj.getString("snippet"),
                            ),
                        )
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "Failed to load stars.json, starting empty: ${t.message}")
                emptyList()
            }
        }

        /**
         * Delete the stars file and its temp file.
         *
         * @param appContext Any [Context]; only the application filesDir matters.
         */
        fun wipeAll(appContext: Context) {
            // This touches only the files. A live store keeps its in-memory list, and its next
            // write recreates stars.json.
            try {
                val dir = starsDir(appContext)
                File(dir, STARS_FILE).delete()
                File(dir, STARS_FILE_TMP).delete()
            } catch (t: Throwable) {
                Log.w(TAG, "wipeAll failed: ${t.message}")
            }
        }
    }

    private val _state = MutableStateFlow<List<StarredMessage>>(emptyList())

    /** Current starred messages, in the order they were starred. */
    val state: StateFlow<List<StarredMessage>> = _state.asStateFlow()

    /**
     * Guards the read-modify-write plus persist, so two concurrent toggles cannot both start from
     * the same list. isStarred and all read the current list without the lock.
     */
    private val lock = Any()

    /**
     * Reads the file on the constructing thread, so state holds the disk contents before any call.
     */
    init {
        _state.value = loadFromDisk(appContext)
    }

    /**
     * Toggle [entry]'s star. If it was already starred it is removed; otherwise
     * it is added. Returns the new starred state.
     *
     * @param entry The message to star/unstar.
     * @return true if the message is now starred, false if it was unstarred.
     */
    fun toggle(entry: StarredMessage): Boolean {
        synchronized(lock) {
            val current = _state.value
            // A new entry is appended, so state stays in insertion order and no messageId appears
            // twice.
            val nowStarred = current.none { it.messageId == entry.messageId }
            val updated = if (nowStarred) {
                current + entry
            } else {
                current.filterNot { it.messageId == entry.messageId }
            }
            // State is published before writing. A failed write is only logged, so memory can
            // differ from the file until the next successful persist.
            _state.value = updated
            persist(updated)
            return nowStarred
        }
    }

    /** True if [messageId] is currently starred. */
    fun isStarred(messageId: String): Boolean =
        _state.value.any { it.messageId == messageId }

    /**
     * All starred messages across every chat, newest-star-first.
     */
    fun all(): List<StarredMessage> =
        _state.value.sortedByDescending { it.starredAt }

    /** Remove a single starred row. No-op if absent. */
    fun remove(messageId: String) {
        synchronized(lock) {
            val current = _state.value
            // Returning early skips a disk write when nothing changes.
            if (current.none { it.messageId == messageId }) return
            val updated = current.filterNot { it.messageId == messageId }
            _state.value = updated
            persist(updated)
        }
    }

    /**
     * Remove ALL starred messages across every chat.
     */
    fun removeAll() {
        synchronized(lock) {
            _state.value = emptyList()
            persist(emptyList())
        }
    }

    private fun persist(list: List<StarredMessage>) {
        try {
            val dir = starsDir(appContext)
            // The directory may not exist yet, because loading tolerates its absence.
            if (!dir.exists()) dir.mkdirs()
            val target = File(dir, STARS_FILE)
            val tmp = File(dir, STARS_FILE_TMP)
            val arr = JSONArray()
            for (e in list) {
                val obj = JSONObject().apply {
                    put("messageId", e.messageId)
                    put("chatId", e.chatId)
                    if (e.chatLabel != null) put("chatLabel", e.chatLabel)
                    put("starredAt", e.starredAt)
                    put("snippet", e.snippet)
                }
                arr.put(obj)
            }
            val bytes = arr.toString().toByteArray(Charsets.UTF_8)
            // The temp file is truncated, then written, flushed and fsynced before the rename.
            // This way stars.json is replaced only by fully written content.
            FileOutputStream(tmp, false).use { fos ->
                fos.write(bytes)
                fos.flush()
                fos.fd.sync()
            }
            atomicRename(tmp, target)
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to persist stars.json: ${t.message}")
        }
    }
}
