/*
 * Holds an identity's nickname, three private keys and a list of chat metadata hashes, and
 * converts them to and from UTF-8 JSON. Keys are stored as unwrapped Base64 strings, so toJson
 * followed by fromJson yields an equal bundle. Equality and hashing compare the key arrays by
 * content; a data class would otherwise compare them by reference.
 */
package chat.hoppr.android.features.multidevice

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

data class BackupBundle(
    val schemaVersion: Int = 1,
    val createdAt: Long,
    val nickname: String,
    val ed25519Priv: ByteArray,
    val curve25519Priv: ByteArray,
    val nostrPriv: ByteArray,
    val chatMetadataHashes: List<String>
) {
    fun toJson(): String {
        val o = JSONObject()
        o.put("schemaVersion", schemaVersion)
        o.put("createdAt", createdAt)
        o.put("nickname", nickname)
        o.put("ed25519Priv", b64(ed25519Priv))
        o.put("curve25519Priv", b64(curve25519Priv))
        o.put("nostrPriv", b64(nostrPriv))
        val arr = JSONArray()
        // Hashes keep their list order in the array, and list equality depends on that order.
        for (h in chatMetadataHashes) arr.put(h)
        o.put("chatMetadataHashes", arr)
        return o.toString()
    }

    fun toJsonBytes(): ByteArray = toJson().toByteArray(Charsets.UTF_8)

    // Key arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BackupBundle) return false
        if (schemaVersion != other.schemaVersion) return false
        if (createdAt != other.createdAt) return false
        if (nickname != other.nickname) return false
        if (!ed25519Priv.contentEquals(other.ed25519Priv)) return false
        if (!curve25519Priv.contentEquals(other.curve25519Priv)) return false
        if (!nostrPriv.contentEquals(other.nostrPriv)) return false
        if (chatMetadataHashes != other.chatMetadataHashes) return false
        return true
    }

    /**
     * Mixes the same fields that equals checks, using content hashes for the arrays, so bundles
     * that compare equal also hash equal.
     */
    override fun hashCode(): Int {
        var result = schemaVersion
        result = result * 31 + createdAt.hashCode()
        result = result * 31 + nickname.hashCode()
        result = result * 31 + ed25519Priv.contentHashCode()
        result = result * 31 + curve25519Priv.contentHashCode()
        result = result * 31 + nostrPriv.contentHashCode()
        result = result * 31 + chatMetadataHashes.hashCode()
        return result
    }

    companion object {
        private fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)
        /**
         * NO_WRAP on both sides keeps each key on one line; a malformed string makes decode throw
         * IllegalArgumentException.
         */
        private fun unb64(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)

        fun fromJsonBytes(bytes: ByteArray): BackupBundle =
            fromJson(String(bytes, Charsets.UTF_8))

        fun fromJson(json: String): BackupBundle {
            val o = JSONObject(json)
            // A missing schemaVersion counts as 1; any other value fails require before the other
            // fields are read.
            val sv = o.optInt("schemaVersion", 1)
            require(sv == 1) { "Unsupported BackupBundle schemaVersion=$sv" }
            // An absent hash array yields an empty list, while a missing createdAt, nickname or
            // key field makes getLong or getString throw JSONException.
            val hashes = o.optJSONArray("chatMetadataHashes") ?: JSONArray()
            val list = buildList(hashes.length()) {
                for (i in 0 until hashes.length()) add(hashes.getString(i))
            }
            return BackupBundle(
                schemaVersion = sv,
                createdAt = o.getLong("createdAt"),
                nickname = o.getString("nickname"),
                ed25519Priv = unb64(o.getString("ed25519Priv")),
                curve25519Priv = unb64(o.getString("curve25519Priv")),
                nostrPriv = unb64(o.getString("nostrPriv")),
                chatMetadataHashes = list
            )
        }
    }
}
