package chat.hoppr.android.features.pins

import org.json.JSONException
import org.json.JSONObject

/**
 * Pure serializer/deserializer for the pin wire format carried as Nostr event content.
 */
object PinSerialization {

    private const val KEY_ACTION = "action"
    private const val KEY_ID = "id"
    private const val KEY_CHAT = "chat"
    private const val KEY_MID = "mid"
    private const val KEY_BY = "by"
    private const val KEY_AT = "at"
    /**
     * Short key; decoding treats it as optional and falls back to 0.
     */
    private const val KEY_ORDER = "o"

    /**
     * Wire names are fixed strings, separate from the enum constant names, so renaming PIN or
     * UNPIN does not change the format.
     */
    private const val ACTION_PIN = "pin"
    private const val ACTION_UNPIN = "unpin"

    /** The two pin mutations carried on the wire. */
    public enum class PinAction { PIN, UNPIN }

    /** A decoded wire pin: the [action] and the [record] it concerns. */
    public data class Decoded(val action: PinAction, val record: PinnedMessageRecord)

    /**
     * Encodes [record] under [action] to the single-line JSON wire value.
     */
    public fun toNostrContent(record: PinnedMessageRecord, action: PinAction): String {
        val obj = JSONObject()
        obj.put(KEY_ACTION, action.wireName())
        obj.put(KEY_ID, record.id)
        obj.put(KEY_CHAT, record.chatId)
        obj.put(KEY_MID, record.messageId)
        obj.put(KEY_BY, record.pinnedBy)
        obj.put(KEY_AT, record.pinnedAt)
        obj.put(KEY_ORDER, record.order)
        return obj.toString()
    }

    /**
     * Decodes a wire value to a [Decoded], or `null` when [content] is not a well-formed pin
     * envelope (unknown action, missing field, malformed JSON).
     */
    public fun fromNostrContent(content: String): Decoded? =
        try {
            val obj = JSONObject(content)
            // A missing action reads as an empty string and falls through to null.
            val action = when (obj.optString(KEY_ACTION)) {
                ACTION_PIN -> PinAction.PIN
                ACTION_UNPIN -> PinAction.UNPIN
                else -> return null
            }
            // getString and getLong throw JSONException on a missing or mistyped field, which the
            // catch turns into null.
            val record = PinnedMessageRecord(
                id = obj.getString(KEY_ID),
                chatId = obj.getString(KEY_CHAT),
                messageId = obj.getString(KEY_MID),
                pinnedBy = obj.getString(KEY_BY),
                pinnedAt = obj.getLong(KEY_AT),
                order = obj.optInt(KEY_ORDER, 0),
            )
            Decoded(action, record)
        } catch (e: JSONException) {
            null
        } catch (e: IllegalStateException) {
            null
        }

    /**
     * Exhaustive when: a new PinAction won't compile until it has a wire name.
     */
    private fun PinAction.wireName(): String = when (this) {
        PinAction.PIN -> ACTION_PIN
        PinAction.UNPIN -> ACTION_UNPIN
    }

    /** Hoppr-native event kind for the private pin state. */
    public const val HOPPR_NATIVE_KIND: Int = 21300

    /** Hoppr-native event kind for the public pin mirror. */
    public const val PUBLIC_MIRROR_KIND: Int = 21002
}
