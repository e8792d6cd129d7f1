package chat.hoppr.android.calls

import org.json.JSONObject

/**
 * Adapter: wraps [CallSignalingMessage] into a byte envelope handed
 * to [sendNoisePayload].
 *
 * ### Wire shape
 *   1. The [CallSignalingMessage] is serialized to a JSON envelope:
 *      `{ "kind": "hoppr-call-signal", "v": 1, "msg": { … } }`
 *   2. A 0x70 type byte is prepended to the UTF-8 JSON bytes.
 *
 * On receive, [handleIncoming] checks `payload[0] == 0x70`, parses
 * the rest as JSON and decodes the inner message.
 */
class CallSignalingOverNoise(
    private val sendNoisePayload: suspend (peerId: String, payload: ByteArray) -> Boolean,
) {
    /**
     * Encode + send [msg] to the peer identified by [peerId]. Returns
     * the result of [sendNoisePayload].
     */
    suspend fun send(peerId: String, msg: CallSignalingMessage): Boolean {
        val payload = encode(msg)
        return sendNoisePayload(peerId, payload)
    }

    /**
     * Decode an incoming payload. Returns null when the prefix
     * isn't 0x70 or the JSON envelope is malformed, so callers can
     * fall through to other handlers.
     */
    fun handleIncoming(payload: ByteArray): CallSignalingMessage? {
        if (payload.isEmpty()) return null
        // The type byte is checked before the length, so a bare 0x70 with nothing after it is
        // still rejected, just by the next check.
        if (payload[0] != NOISE_PAYLOAD_TYPE_CALL_SIGNAL) return null
        if (payload.size < 2) return null
        // Any JSON parse failure on the bytes after the type byte becomes null instead of an
        // exception.
        val json = runCatching {
            JSONObject(payload.copyOfRange(1, payload.size).toString(Charsets.UTF_8))
        }.getOrNull() ?: return null
        if (json.optString("kind") != ENVELOPE_KIND) return null
        // A missing or non-numeric "v" reads as -1, so only envelopes with version 1 are accepted.
        if (json.optInt("v", -1) != ENVELOPE_VERSION) return null
        val msgJson = json.optJSONObject("msg") ?: return null
        return decode(msgJson)
    }

    private fun encode(msg: CallSignalingMessage): ByteArray {
        val inner = JSONObject()
        // A new subclass needs a branch here and a matching case in decode; otherwise the far
        // peer's decode returns null.
        when (msg) {
            is CallSignalingMessage.Offer -> {
                inner.put("type", KIND_OFFER)
                inner.put("callId", msg.callId)
                inner.put("sdp", msg.sdp)
            }
            is CallSignalingMessage.Answer -> {
                inner.put("type", KIND_ANSWER)
                inner.put("callId", msg.callId)
                inner.put("sdp", msg.sdp)
            }
            is CallSignalingMessage.IceCandidate -> {
                inner.put("type", KIND_ICE)
                inner.put("callId", msg.callId)
                inner.put("sdpMid", msg.sdpMid)
                inner.put("mLineIndex", msg.mLineIndex)
                inner.put("candidate", msg.candidate)
            }
            is CallSignalingMessage.Reject -> {
                inner.put("type", KIND_REJECT)
                inner.put("callId", msg.callId)
                inner.put("reason", msg.reason)
            }
            is CallSignalingMessage.End -> {
                inner.put("type", KIND_END)
                inner.put("callId", msg.callId)
            }
        }
        val envelope = JSONObject()
            .put("kind", ENVELOPE_KIND)
            .put("v", ENVELOPE_VERSION)
            .put("msg", inner)
        val jsonBytes = envelope.toString().toByteArray(Charsets.UTF_8)
        // The payload is one byte longer than the JSON: 40 JSON bytes give 41 bytes, with 0x70 at
        // index 0.
        val out = ByteArray(jsonBytes.size + 1)
        out[0] = NOISE_PAYLOAD_TYPE_CALL_SIGNAL
        System.arraycopy(jsonBytes, 0, out, 1, jsonBytes.size)
        return out
    }

    private fun decode(json: JSONObject): CallSignalingMessage? {
        val type = json.optString("type", "")
        val callId = json.optString("callId", "")
        // An empty or missing callId rejects every message type before the type is even examined.
        if (callId.isEmpty()) return null
        return when (type) {
            KIND_OFFER -> {
                val sdp = json.optString("sdp", "")
                if (sdp.isEmpty()) null else CallSignalingMessage.Offer(callId, sdp)
            }
            KIND_ANSWER -> {
                val sdp = json.optString("sdp", "")
                if (sdp.isEmpty()) null else CallSignalingMessage.Answer(callId, sdp)
            }
            KIND_ICE -> {
                val sdpMid = json.optString("sdpMid", "")
                // A missing or non-integer index defaults to -1, which the check below rejects.
                val mLineIndex = json.optInt("mLineIndex", -1)
                val candidate = json.optString("candidate", "")
                if (candidate.isEmpty() || mLineIndex < 0) null
                else CallSignalingMessage.IceCandidate(callId, sdpMid, mLineIndex, candidate)
            }
            KIND_REJECT -> {
                // A missing reason is allowed and decodes as an empty string.
                val reason = json.optString("reason", "")
                CallSignalingMessage.Reject(callId, reason)
            }
            KIND_END -> CallSignalingMessage.End(callId)
            else -> null
        }
    }

    companion object {
        /**
         * Both encode and handleIncoming key on this byte; payloads starting with any other byte
         * are left to other handlers.
         */
        const val NOISE_PAYLOAD_TYPE_CALL_SIGNAL: Byte = 0x70
        private const val ENVELOPE_KIND = "hoppr-call-signal"
        private const val ENVELOPE_VERSION = 1
        private const val KIND_OFFER = "offer"
        private const val KIND_ANSWER = "answer"
        private const val KIND_ICE = "ice"
        private const val KIND_REJECT = "reject"
        private const val KIND_END = "end"
    }
}
