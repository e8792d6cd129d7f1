/*
 * Converts message tombstones to and from a JSON string for Nostr event content, tagging each with
 * a fixed type value so other payloads are rejected on read.
 */
package chat.hoppr.android.features.messagedelete

import org.json.JSONObject

object MessageDeleteSerialization {
    const val HOPPR_NATIVE_KIND = 21200
    const val PUBLIC_MIRROR_KIND = 21001

    private const val KEY_TYPE = "type"
    private const val KEY_ID = "id"
    private const val KEY_TARGET = "target"
    private const val KEY_AUTHOR = "author"
    private const val KEY_DELETED_AT = "deleted_at"
    private const val KEY_SCOPE = "scope"
    private const val TYPE_VALUE = "tombstone"

    /**
     * Scope is written by enum name and read back with valueOf, so renaming a DeleteScope constant
     * makes existing content unreadable.
     */
    fun toNostrContent(t: MessageTombstone): String = JSONObject().apply {
        put(KEY_TYPE, TYPE_VALUE); put(KEY_ID, t.id); put(KEY_TARGET, t.targetMessageId)
        put(KEY_AUTHOR, t.author); put(KEY_DELETED_AT, t.deletedAt); put(KEY_SCOPE, t.scope.name)
    }.toString()

    /** null on bad JSON / wrong type / missing fields / unknown scope. */
    fun fromNostrContent(content: String): MessageTombstone? {
        return try {
            val o = JSONObject(content)
            if (o.optString(KEY_TYPE) != TYPE_VALUE) return null   // wrong/unknown type → null
            // optString returns an empty string for a missing key, so missing and empty fields are
            // both rejected.
            val id = o.optString(KEY_ID).ifEmpty { return null }
            val target = o.optString(KEY_TARGET).ifEmpty { return null }
            val author = o.optString(KEY_AUTHOR).ifEmpty { return null }
            // A non-numeric deleted_at makes getLong throw, and the catch below turns that into
            // null.
            val deletedAt = if (o.has(KEY_DELETED_AT)) o.getLong(KEY_DELETED_AT) else return null
            val scopeName = o.optString(KEY_SCOPE).ifEmpty { return null }
            val scope = runCatching { DeleteScope.valueOf(scopeName) }.getOrNull() ?: return null // unknown enum → null
            MessageTombstone(id, target, author, deletedAt, scope)
        } catch (_: Exception) { null }
    }
}
