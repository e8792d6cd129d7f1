package chat.hoppr.android.calls

import android.util.Log
import java.lang.reflect.Proxy
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Reflective wrapper around org.webrtc so `:app` compiles without a WebRTC
 * runtime on the classpath. If the runtime is present at runtime, the SDP path
 * runs; otherwise calls return null / false and the [state] flow reports
 * [State.Failed].
 */
class PeerConnectionWrapper(private val appContext: android.content.Context) {

    sealed class State {
        data object Idle : State()
        data object Connecting : State()
        data object Connected : State()
        data class Failed(val reason: String) : State()
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * The body also assigns factory. It runs only on first read, after the initializer below has
     * set factory to null, so that null never overwrites it. The result is cached, so a failed
     * probe is not retried.
     */
    private val webrtcAvailable: Boolean by lazy {
        try {
            val factoryClass = Class.forName("org.webrtc.PeerConnectionFactory")
            val initOptsClass = Class.forName("org.webrtc.PeerConnectionFactory\$InitializationOptions")
            val builder = initOptsClass.getMethod("builder", android.content.Context::class.java).invoke(null, appContext)
            val opts = builder.javaClass.getMethod("createInitializationOptions").invoke(builder)
            factoryClass.getMethod("initialize", initOptsClass).invoke(null, opts)
            // Build a default factory so the rest of the wrapper can use it.
            val factoryBuilder = factoryClass.getMethod("builder").invoke(null)
            factory = factoryBuilder.javaClass.getMethod("createPeerConnectionFactory").invoke(factoryBuilder)
            true
        } catch (t: Throwable) {
            Log.w(TAG, "WebRTC not available: ${t.message}")
            _state.value = State.Failed("webrtc-not-linked")
            false
        }
    }

    private var factory: Any? = null
    internal var peerConnection: Any? = null

    /**
     * Build the peer connection on first use. Returns true if the wrapper is
     * ready to receive offers / answers; false means a real WebRTC runtime is
     * not linked or creation failed.
     */
    private fun ensurePeerConnection(): Boolean {
        // This must come first because it triggers initialization and fills factory, which the
        // factory!! below depends on.
        if (!webrtcAvailable) return false
        if (peerConnection != null) return true
        return try {
            // dispose() releases the factory too, so a call after it builds a new one.
            if (factory == null) {
                val factoryBuilder = Class.forName("org.webrtc.PeerConnectionFactory").getMethod("builder").invoke(null)
                factory = factoryBuilder.javaClass.getMethod("createPeerConnectionFactory").invoke(factoryBuilder)
            }
            // Minimal default config with an empty ICE server list.
            val rtcConfigClass = Class.forName("org.webrtc.PeerConnection\$RTCConfiguration")
            val iceServersList = ArrayList<Any>()
            val config = rtcConfigClass.getConstructor(java.util.List::class.java).newInstance(iceServersList)

            val observerInterface = Class.forName("org.webrtc.PeerConnection\$Observer")
            // Every connection and ICE event is dropped, so state never reaches Connected from
            // here. Only setRemoteAnswer sets it.
            val observer = Proxy.newProxyInstance(
                observerInterface.classLoader,
                arrayOf(observerInterface),
            ) { _, _, _ -> null }

            peerConnection = factory!!
                .javaClass
                .getMethod("createPeerConnection", rtcConfigClass, observerInterface)
                .invoke(factory, config, observer)
            _state.value = State.Connecting
            peerConnection != null
        } catch (t: Throwable) {
            _state.value = State.Failed("pc-create-failed:${t.message}")
            false
        }
    }

    /** Starts an outbound call and returns the offer SDP, or null on failure. */
    suspend fun createOffer(): String? {
        if (!ensurePeerConnection()) return null
        // The handler also applies the created offer as the local description before returning its
        // SDP.
        return awaitSdp("createOffer")
    }

    /** Accepts a remote offer and returns the answer SDP, or null on failure. */
    suspend fun setRemoteOffer(sdp: String): String? {
        if (!ensurePeerConnection()) return null
        return try {
            // The remote offer goes in before createAnswer, since the answer is generated against
            // it.
            applyRemoteDescription("OFFER", sdp)
            awaitSdp("createAnswer")
        } catch (t: Throwable) {
            _state.value = State.Failed("set-remote-offer:${t.message}")
            null
        }
    }

    suspend fun setRemoteAnswer(sdp: String): Boolean {
        if (!ensurePeerConnection()) return false
        return try {
            applyRemoteDescription("ANSWER", sdp)
            // Connected here means only that the answer was applied. ICE and media progress are
            // not tracked.
            _state.value = State.Connected
            true
        } catch (t: Throwable) {
            _state.value = State.Failed("set-remote-answer:${t.message}")
            false
        }
    }

    fun addIceCandidate(sdpMid: String, sdpMLineIndex: Int, candidate: String) {
        // Failures are only logged and leave state unchanged.
        if (!ensurePeerConnection()) return
        try {
            val iceClass = Class.forName("org.webrtc.IceCandidate")
            val ice = iceClass.getConstructor(String::class.java, Int::class.java, String::class.java)
                .newInstance(sdpMid, sdpMLineIndex, candidate)
            peerConnection!!.javaClass.getMethod("addIceCandidate", iceClass).invoke(peerConnection, ice)
        } catch (t: Throwable) {
            Log.w(TAG, "addIceCandidate failed: ${t.message}")
        }
    }

    /**
     * Adds a local media track (an org.webrtc.MediaStreamTrack) to the peer connection under
     * [streamIds], so the next offer or answer carries it. Called reflectively by
     * CallMediaPipeline.attachToPeerConnection.
     */
    fun addLocalTrack(track: Any, streamIds: List<String>) {
        if (!ensurePeerConnection()) return
        try {
            val trackClass = Class.forName("org.webrtc.MediaStreamTrack")
            peerConnection!!.javaClass.getMethod("addTrack", trackClass, java.util.List::class.java)
                .invoke(peerConnection, track, streamIds)
        } catch (t: Throwable) {
            Log.w(TAG, "addLocalTrack failed: ${t.message}")
        }
    }

    fun dispose() {
        // runCatching lets a failing dispose still clear both fields and reset to Idle. The
        // connection is disposed before the factory that created it.
        runCatching {
            peerConnection?.javaClass?.getMethod("dispose")?.invoke(peerConnection)
            factory?.javaClass?.getMethod("dispose")?.invoke(factory)
        }
        peerConnection = null
        factory = null
        _state.value = State.Idle
    }

    private fun applyRemoteDescription(type: String, sdp: String) {
        val sdpClass = Class.forName("org.webrtc.SessionDescription")
        val typeCls = Class.forName("org.webrtc.SessionDescription\$Type")
        // type must match an enum constant name exactly, as in "OFFER" or "ANSWER". Anything else
        // throws, and the callers turn that into Failed.
        val typeEnum = typeCls.getMethod("valueOf", String::class.java).invoke(null, type)
        val description = sdpClass.getConstructor(typeEnum!!.javaClass, String::class.java).newInstance(typeEnum, sdp)
        val observerClass = Class.forName("org.webrtc.SdpObserver")
        // The outcome of setRemoteDescription is ignored, and nothing waits for it.
        val observer = Proxy.newProxyInstance(
            observerClass.classLoader,
            arrayOf(observerClass),
        ) { _, _, _ -> null }
        peerConnection!!
            .javaClass
            .getMethod("setRemoteDescription", observerClass, sdpClass)
            .invoke(peerConnection, observer, description)
    }

    /**
     * Suspends until SdpObserverHandler resumes. If no callback ever arrives, it stays suspended
     * until cancelled.
     */
    private suspend fun awaitSdp(method: String): String? = suspendCancellableCoroutine { cont ->
        try {
            // Build empty MediaConstraints + SdpObserver proxy.
            val constraintsClass = Class.forName("org.webrtc.MediaConstraints")
            val constraints = constraintsClass.getDeclaredConstructor().newInstance()
            val observerClass = Class.forName("org.webrtc.SdpObserver")
            val sdpClass = Class.forName("org.webrtc.SessionDescription")
            val observer = Proxy.newProxyInstance(
                observerClass.classLoader,
                arrayOf(observerClass),
                SdpObserverHandler(sdpClass, observerClass, this, cont),
            )
            // method is "createOffer" or "createAnswer", and both take (SdpObserver,
            // MediaConstraints).
            peerConnection!!.javaClass.getMethod(method, observerClass, constraintsClass)
                .invoke(peerConnection, observer, constraints)
        } catch (t: Throwable) {
            _state.value = State.Failed("$method:${t.message}")
            // The guard skips resuming after cancellation or after the handler has already
            // resumed, since resuming twice throws.
            if (cont.isActive) cont.resume(null)
        }
    }

    companion object {
        private const val TAG = "PeerConnectionWrapper"
    }
}
