/*
 * Converts a MessageEdit to and from a compact JSON string with six short keys. toNostrContent
 * always writes every field, and fromNostrContent needs all six back, returning null instead of
 * throwing on bad input.
 */
package chat.hoppr.android.features.messageedit

import org.json.JSONException
import org.json.JSONObject

/**
 * JSON serialization of message edits for Nostr event content.
 */
object MessageEditSerialization {
    // Hoppr-native edit event kind.
    const val HOPPR_NATIVE_KIND = 21100

    // Public mirror event kind.
    const val PUBLIC_MIRROR_KIND = 21000

    /**
     * Both directions share these short keys, so renaming one changes the written format and stops
     * earlier content from parsing.
     */
    private const val KEY_ID = "id"
    private const val KEY_ORIGINAL_MESSAGE_ID = "orig"
    private const val KEY_REVISION_INDEX = "rev"
    private const val KEY_NEW_BODY = "body"
    private const val KEY_EDITED_AT = "t"
    private const val KEY_AUTHOR = "a"

    /** Serialize the edit payload JSON. */
    fun toNostrContent(edit: MessageEdit): String =
        JSONObject()
            .put(KEY_ID, edit.id)
            .put(KEY_ORIGINAL_MESSAGE_ID, edit.originalMessageId)
            .put(KEY_REVISION_INDEX, edit.revisionIndex)
            .put(KEY_NEW_BODY, edit.newBody)
            .put(KEY_EDITED_AT, edit.editedAt)
            .put(KEY_AUTHOR, edit.author)
            .toString()

    /** Parse an edit payload JSON, or null if it is malformed. */
    fun fromNostrContent(content: String): MessageEdit? =
        try {
            // Content that is not a JSON object makes this constructor throw JSONException.
            val json = JSONObject(content)
            // A missing key or a value that cannot be coerced makes the typed getters throw
            // JSONException.
            MessageEdit(
                id = json.getString(KEY_ID),
                originalMessageId = json.getString(KEY_ORIGINAL_MESSAGE_ID),
                revisionIndex = json.getInt(KEY_REVISION_INDEX),
                newBody = json.getString(KEY_NEW_BODY),
                editedAt = json.getLong(KEY_EDITED_AT),
                author = json.getString(KEY_AUTHOR),
            )
        } catch (e: JSONException) {
            // Only JSONException is turned into null; any other exception still reaches the
            // caller.
            null
        }
}
