/*
 * Checks that CallSignalingOverNoise turns each call signaling message into a typed payload and
 * parses it back. The sender lambda records every peer and payload and reports success, so a test
 * can take the last sent payload and feed it to handleIncoming. Malformed payloads are built by
 * editing a real payload's JSON envelope, and each must parse to null.
 */
package chat.hoppr.android.calls

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CallSignalingOverNoiseTest {
    private val sent = mutableListOf<Pair<String, ByteArray>>()
    /**
     * Returning true makes send report success.
     */
    private val signaling = CallSignalingOverNoise { peer, payload -> sent += peer to payload; true }

    @Test fun everyMessageKindRoundTripsThroughSendAndHandleIncoming() = runBlocking {
        val messages = listOf(
            CallSignalingMessage.Offer("c1", "v=0 offer"),
            CallSignalingMessage.Answer("c1", "v=0 answer"),
            CallSignalingMessage.IceCandidate("c1", "", 0, "candidate:1 1 udp 1 127.0.0.1 9 typ host"),
            CallSignalingMessage.Reject("c1", "busy"),
            CallSignalingMessage.End("c1"),
        )
        for (m in messages) {
            assertEquals(true, signaling.send("peer", m))
            val (peer, payload) = sent.last()
            assertEquals("peer", peer)
            // The first byte marks the payload type, and the JSON follows it.
            assertEquals(CallSignalingOverNoise.NOISE_PAYLOAD_TYPE_CALL_SIGNAL, payload[0])
            // Parsing returns a message equal to the one sent.
            assertEquals(m, signaling.handleIncoming(payload))
        }
    }

    @Test fun malformedPayloadsAreRejected() = runBlocking {
        signaling.send("peer", CallSignalingMessage.End("c1"))
        val good = sent.last().second
        // The same body under another type byte is rejected, as is a type byte with nothing after
        // it.
        assertNull(signaling.handleIncoming(byteArrayOf(0x71) + good.copyOfRange(1, good.size)))
        assertNull(signaling.handleIncoming(byteArrayOf(0x70)))

        fun payload(json: JSONObject) = byteArrayOf(0x70) + json.toString().toByteArray()
        // The envelope is the JSON after the type byte; each case below changes one field of a
        // fresh copy.
        val envelope = JSONObject(String(good, 1, good.size - 1))
        // An unsupported envelope version is rejected.
        assertNull(signaling.handleIncoming(payload(JSONObject(envelope.toString()).put("v", 2))))
        val ice = JSONObject().put("type", "ice").put("callId", "c1").put("sdpMid", "0")
            .put("mLineIndex", -1).put("candidate", "candidate:1")
        // A negative m-line index in an ICE message is rejected.
        assertNull(signaling.handleIncoming(payload(JSONObject(envelope.toString()).put("msg", ice))))
        // An offer without SDP and a message without a call id are dropped too.
        assertNull(signaling.handleIncoming(payload(JSONObject(envelope.toString()).put("msg", JSONObject().put("type", "offer").put("callId", "c1")))))
        assertNull(signaling.handleIncoming(payload(JSONObject(envelope.toString()).put("msg", JSONObject().put("type", "end")))))
    }
}
