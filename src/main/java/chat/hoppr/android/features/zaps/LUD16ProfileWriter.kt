package chat.hoppr.android.features.zaps

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds kind 0 (user metadata) event JSON. Pure JSON shaping; the signer
 * fills pubkey/id/sig.
 *
 * Format:
 * ```json
 * { "kind": 0, "created_at": <unix>, "tags": [],
 *   "content": "{\"name\":\"...\",\"about\":\"...\",\"lud16\":\"...\"}" }
 * ```
 */
object LUD16ProfileWriter {

    /**
     * Builds the JSON content object embedded inside a kind 0 event. This
     * builder only sets the `lud16` field, or `lud06` when the value is an
     * LNURL.
     *
     * @return JSONObject ready to serialize via `toString()` and use as the
     *   event's `content` field. Returns an empty JSONObject if [myLud16]
     *   is blank (so callers can safely no-op).
     */
    fun buildProfileContent(myLud16: String): JSONObject {
        val content = JSONObject()
        val cleaned = myLud16.trim()
        if (cleaned.isEmpty()) return content
        // Lowercased only for the prefix check; the stored value keeps its original case.
        val lower = cleaned.lowercase()
        if (lower.startsWith("lnurl")) {
            // bech32-encoded LNURL; field name is lud06.
            content.put("lud06", cleaned)
        } else {
            // Lightning Address; field name is lud16.
            content.put("lud16", cleaned)
        }
        return content
    }

    /**
     * Builds an unsigned kind 0 event JSON with the given profile fields
     * layered on top of [myLud16]. The signer fills `pubkey`/`id`/`sig`.
     */
    fun buildUnsignedKind0Event(
        myLud16: String,
        nickname: String?,
        about: String?,
        createdAt: Long = System.currentTimeMillis() / 1000
    ): String {
        val content = buildProfileContent(myLud16)
        // Added after the payment field, so the result holds at most name, about and one of lud06
        // or lud16.
        if (!nickname.isNullOrBlank()) content.put("name", nickname.trim())
        if (!about.isNullOrBlank()) content.put("about", about.trim())
        val event = JSONObject()
        event.put("kind", 0)
        // Unix seconds; the default divides milliseconds by 1000.
        event.put("created_at", createdAt)
        event.put("tags", JSONArray())
        // Kind 0 content is a JSON string, not a nested object, so the metadata is serialized
        // here.
        event.put("content", content.toString())
        return event.toString()
    }
}
