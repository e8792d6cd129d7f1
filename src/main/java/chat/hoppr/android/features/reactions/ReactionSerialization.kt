/*
 * Converts a Reaction to and from a compact UTF-8 JSON payload with short keys, and renders it as
 * a Nostr kind-7 event JSON string without id or signature fields. toNoisePayload and
 * fromNoisePayload use the same five keys, so a payload written by one reads back through the
 * other. Decoding returns null rather than throwing on bad input, while both encoders may throw
 * JSONException.
 */
package chat.hoppr.android.features.reactions

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ReactionSerialization {

    private const val KEY_ID = "id"
    private const val KEY_MSG = "mid"
    private const val KEY_REACTOR = "pk"
    private const val KEY_EMOJI = "e"
    private const val KEY_TS = "ts"

    @Throws(JSONException::class)
    fun toNoisePayload(reaction: Reaction): ByteArray {
        val obj = JSONObject().apply {
            put(KEY_ID, reaction.id)
            put(KEY_MSG, reaction.messageId)
            put(KEY_REACTOR, reaction.reactor)
            put(KEY_EMOJI, reaction.emoji)
            put(KEY_TS, reaction.timestamp)
        }
        return obj.toString().toByteArray(Charsets.UTF_8)
    }

    fun fromNoisePayload(bytes: ByteArray): Reaction? {
        return try {
            // Decoded as UTF-8 to match toNoisePayload; a missing key or a non-numeric timestamp
            // makes getString or getLong throw JSONException.
            val obj = JSONObject(String(bytes, Charsets.UTF_8))
            Reaction(
                id = obj.getString(KEY_ID),
                messageId = obj.getString(KEY_MSG),
                reactor = obj.getString(KEY_REACTOR),
                emoji = obj.getString(KEY_EMOJI),
                timestamp = obj.getLong(KEY_TS)
            )
        } catch (_: JSONException) {
            // Malformed or incomplete payloads yield null, so callers must handle a missing
            // reaction.
            null
        } catch (_: IllegalStateException) {
            null
        }
    }

    @Throws(JSONException::class)
    fun toNostrKind7(
        reaction: Reaction,
        referencedEventId: String,
        referencedAuthor: String
    ): String {
        // The e and p tags point at the reacted-to event and its author; the k tag is fixed to
        // "1", so the target is always declared as kind 1.
        val tags = JSONArray().apply {
            put(JSONArray().apply {
                put("e")
                put(referencedEventId)
            })
            put(JSONArray().apply {
                put("p")
                put(referencedAuthor)
            })
            put(JSONArray().apply {
                put("k")
                put("1")
            })
        }
        val event = JSONObject().apply {
            put("kind", NOSTR_KIND_REACTION)
            put("pubkey", reaction.reactor)
            // Nostr created_at is in seconds while Reaction.timestamp is in milliseconds; integer
            // division truncates, so 5999 ms becomes 5.
            put("created_at", reaction.timestamp / 1000L)
            put("tags", tags)
            // The emoji itself is the event content.
            put("content", reaction.emoji)
        }
        return event.toString()
    }

    const val NOSTR_KIND_REACTION = 7
}
