// Stand-in for the WebRTC runtime (org.webrtc), whose native library cannot load on a JVM: the
// peer connection and session description types that calls/ reaches by reflection. It keeps the
// session's own bookkeeping: SDP is built from the tracks added and the remote offer set, local
// and remote descriptions and ICE candidates are kept, and observers are called back at once.
package org.webrtc

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class MediaConstraints {
    class KeyValuePair(key: String, value: String)

    @JvmField val mandatory = ArrayList<KeyValuePair>()
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class RtpSender(private val track: MediaStreamTrack, val streamIds: List<String>) {
    fun track(): MediaStreamTrack = track
}

class PeerConnection {
    class RTCConfiguration(val iceServers: List<*>)

    interface Observer

    private val senders = ArrayList<RtpSender>()
    private var localDescription: SessionDescription? = null
    private var remoteDescription: SessionDescription? = null
    private val remoteCandidates = ArrayList<IceCandidate>()
    private var disposed = false

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender =
        RtpSender(track, streamIds).also { senders += it }

    fun getSenders(): List<RtpSender> = senders.toList()

    /**
     * The observer is called back synchronously here; the library calls SdpObserver asynchronously
     * on its signaling thread.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        val kinds = senders.map { it.track().kind() }.distinct()
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, buildSdp(kinds.map { it to "sendrecv" })))
    }

    /** Answers the remote offer's m-lines in order; a kind with no local track is received only. */
    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        val offer = remoteDescription
        if (offer == null || offer.type != SessionDescription.Type.OFFER) {
            observer.onCreateFailure("createAnswer needs a remote offer")
            return
        }
        val localKinds = senders.map { it.track().kind() }.toSet()
        val lines = mLineKinds(offer.description).map { it to if (it in localKinds) "sendrecv" else "recvonly" }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, buildSdp(lines)))
    }

    /**
     * Stores any description without checking its type or content; the library validates it and
     * can report onSetFailure.
     */
    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        localDescription = sdp
        observer.onSetSuccess()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        if (!sdp.description.startsWith("v=0")) {
            observer.onSetFailure("SDP parse error")
            return
        }
        if (sdp.type == SessionDescription.Type.ANSWER && localDescription?.type != SessionDescription.Type.OFFER) {
            observer.onSetFailure("an answer needs a local offer")
            return
        }
        remoteDescription = sdp
        remoteCandidates.clear()
        observer.onSetSuccess()
    }

    /** Adds the candidate to the remote description's m-section at its index. */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        val remote = remoteDescription ?: return false
        if (candidate.sdpMLineIndex !in mLineKinds(remote.description).indices) return false
        remoteCandidates += candidate
        return true
    }

    fun getLocalDescription(): SessionDescription? = localDescription

    /** The remote description with the added candidates as a=candidate lines in their m-sections. */
    fun getRemoteDescription(): SessionDescription? {
        val remote = remoteDescription ?: return null
        var section = -1
        val out = StringBuilder()
        val lines = remote.description.lines().filter { it.isNotEmpty() }
        for ((i, line) in lines.withIndex()) {
            out.append(line).append("\r\n")
            if (line.startsWith("m=")) section++
            val sectionEnds = i == lines.lastIndex || lines[i + 1].startsWith("m=")
            if (section >= 0 && sectionEnds) {
                remoteCandidates.filter { it.sdpMLineIndex == section }.forEach { out.append("a=").append(it.sdp).append("\r\n") }
            }
        }
        return SessionDescription(remote.type, out.toString())
    }

    fun isDisposed(): Boolean = disposed

    /**
     * After dispose the stub still answers every call, whereas the library frees the native
     * connection.
     */
    fun dispose() {
        disposed = true
        senders.clear()
    }

    private fun buildSdp(mLines: List<Pair<String, String>>): String {
        // The SDP holds only the version, origin, session and m-line basics with mid, direction
        // and msid, none of the ICE credentials, fingerprint or codec lines that the library
        // writes.
        val sb = StringBuilder("v=0\r\no=- ${System.identityHashCode(this)} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        mLines.forEachIndexed { mid, (kind, direction) ->
            val payload = if (kind == MediaStreamTrack.AUDIO_TRACK_KIND) 111 else 96
            sb.append("m=$kind 9 UDP/TLS/RTP/SAVPF $payload\r\na=mid:$mid\r\na=$direction\r\n")
            senders.filter { it.track().kind() == kind }.forEach { s ->
                sb.append("a=msid:${s.streamIds.firstOrNull() ?: "-"} ${s.track().id()}\r\n")
            }
        }
        return sb.toString()
    }

    private fun mLineKinds(sdp: String): List<String> =
        sdp.lines().filter { it.startsWith("m=") }.map { it.removePrefix("m=").substringBefore(' ') }
}
