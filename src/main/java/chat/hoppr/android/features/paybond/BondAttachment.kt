package chat.hoppr.android.features.paybond

import org.json.JSONException
import org.json.JSONObject

/**
 * Wire-format helpers for carrying a BOLT11 invoice through Nostr DMs.
 *
 * Two mechanisms:
 *
 *  1. Rumor content — JSON `{ "v": 1, "kind": "paybond", "bolt11": "lnbc..." }`.
 *
 *  2. An event tag `["bond", "<bolt11>"]`.
 */
object BondAttachment {
    private const val KIND = "paybond"
    private const val ENVELOPE_VERSION = 1

    /** Encode a BOLT11 invoice string into the JSON carried as rumor content. */
    @Throws(JSONException::class)
    fun encodeBondPayload(bolt11: String): ByteArray =
        JSONObject()
            .apply {
                put("v", ENVELOPE_VERSION)
                put("kind", KIND)
                put("bolt11", bolt11)
            }.toString()
            .toByteArray(Charsets.UTF_8)

    /**
     * Best-effort decode of a rumor content blob. Returns the BOLT11 string if
     * [bytes] holds a valid `{"kind": "paybond", ...}` envelope, null otherwise.
     * Never throws — always returns null on malformed input.
     */
    fun decodeBondPayload(bytes: ByteArray): String? =
        try {
            // Invalid UTF-8 is replaced rather than thrown, so bad bytes fail in the JSON parse
            // instead.
            val text = String(bytes, Charsets.UTF_8)
            val obj = JSONObject(text)
            // The "v" field is not checked; any envelope whose kind matches is accepted.
            if (obj.optString("kind") == KIND) {
                // A missing or empty bolt11 yields null, never an empty string.
                obj.optString("bolt11", "").ifEmpty { null }
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }

    /**
     * Build the tag pair for an outer event.
     * Returns `["bond", "<bolt11>"]` — the caller merges this into its tag list.
     */
    fun nostrBondTag(bolt11: String): List<String> = listOf("bond", bolt11)

    /**
     * Extract a BOLT11 from an event's tags, if a `["bond", "..."]` tag
     * is present. Returns null if the tag is absent or the value is empty.
     */
    fun parseBondFromTags(tags: List<List<String>>): String? {
        for (tag in tags) {
            // The first bond tag with a non-empty value wins; empty ones are skipped and extra
            // elements are ignored.
            if (tag.size >= 2 && tag[0] == "bond" && tag[1].isNotEmpty()) {
                return tag[1]
            }
        }
        return null
    }
}
