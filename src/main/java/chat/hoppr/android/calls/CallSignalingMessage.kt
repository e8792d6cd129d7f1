package chat.hoppr.android.calls

/**
 * One call-signaling message exchanged between two peers.
 *
 * Encoded via [CallSignalingOverNoise] into a Noise payload and
 * decoded back at the far peer.
 */
sealed class CallSignalingMessage {
    /** SDP offer from caller to callee. */
    data class Offer(val callId: String, val sdp: String) : CallSignalingMessage()

    /** SDP answer from callee to caller. */
    data class Answer(val callId: String, val sdp: String) : CallSignalingMessage()

    /**
     * Trickled ICE candidate. Either side may emit.
     *
     * [sdpMid] / [mLineIndex] are the standard WebRTC fields. [sdpMid]
     * may be empty; [mLineIndex] must be non-negative for the message
     * to be accepted on decode.
     */
    data class IceCandidate(
        val callId: String,
        val sdpMid: String,
        val mLineIndex: Int,
        val candidate: String,
    ) : CallSignalingMessage()

    /**
     * Callee declines an incoming call. [reason] is a free-text
     * note and may be empty.
     */
    data class Reject(val callId: String, val reason: String) : CallSignalingMessage()

    /** Either side ends an active call. */
    data class End(val callId: String) : CallSignalingMessage()
}
