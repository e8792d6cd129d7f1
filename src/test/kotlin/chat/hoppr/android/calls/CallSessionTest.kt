/*
 * Runs the WebRTC call layer end to end inside one process, with two PeerConnectionWrapper
 * instances as caller and callee. The SDP strings are passed between them directly, with no
 * signaling in between. The wrapper's state flow is checked at each step of offer, answer and
 * dispose. CallMediaPipeline must start capture before attachToPeerConnection so that its tracks
 * appear in the offer. A last test reloads the calls classes in a class loader that hides
 * org.webrtc, checking that the probe and wrapper report the absence rather than failing to link.
 */
package chat.hoppr.android.calls

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.AudioTrack
import org.webrtc.PeerConnection
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

@RunWith(RobolectricTestRunner::class)
class CallSessionTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test fun callerAndCalleeExchangeOfferAnswerAndIce() = runBlocking {
        // The probe must report the expected WebRTC variant before the session steps below mean
        // anything.
        assertEquals("google", WebRTCDependencyLoader.probe().variant)
        val caller = PeerConnectionWrapper(context)
        val callee = PeerConnectionWrapper(context)
        val offer = caller.createOffer()!!
        // Creating an offer alone moves the caller to Connecting.
        assertEquals(PeerConnectionWrapper.State.Connecting, caller.state.value)
        val answer = callee.setRemoteOffer(offer)!!
        assertTrue(answer.startsWith("v=0"))
        assertTrue(caller.setRemoteAnswer(answer))
        // Applying the callee's answer moves the caller to Connected.
        assertEquals(PeerConnectionWrapper.State.Connected, caller.state.value)

        // peerConnection is cast because the wrapper does not expose it as PeerConnection.
        val pc = caller.peerConnection as PeerConnection
        // The returned offer is exactly the SDP set as the local description.
        assertEquals(offer, pc.getLocalDescription()!!.description)
        caller.dispose()
        assertEquals(PeerConnectionWrapper.State.Idle, caller.state.value)
        // dispose resets the state to Idle and disposes the underlying connection.
        assertTrue(pc.isDisposed())
        // The same wrapper places the next call.
        assertNotNull(caller.createOffer())
        // After dispose, createOffer works again and re-enters Connecting.
        assertEquals(PeerConnectionWrapper.State.Connecting, caller.state.value)
    }

    @Test fun mediaPipelineAttachesTracksThatTheOfferCarries() = runBlocking {
        val pipeline = CallMediaPipeline(context)
        // Local media must be started before attaching, or the offer would carry no tracks to
        // check.
        pipeline.startLocalMedia(video = true, audio = true)
        val caller = PeerConnectionWrapper(context)
        pipeline.attachToPeerConnection(caller)
        val offer = caller.createOffer()!!
        assertTrue(offer.contains("m=audio") && offer.contains("m=video"))
        // Each track's msid line carries the pipeline's stream id followed by its track id.
        assertTrue(offer.contains("a=msid:hoppr-stream hoppr-audio") && offer.contains("a=msid:hoppr-stream hoppr-video"))

        // The callee answers with its own audio only, so it receives video without sending any.
        val calleeMedia = CallMediaPipeline(context)
        calleeMedia.startLocalMedia(video = false, audio = true)
        val callee = PeerConnectionWrapper(context)
        calleeMedia.attachToPeerConnection(callee)
        val answer = callee.setRemoteOffer(offer)!!
        // The callee sends audio, so its audio section (mid 0) is sendrecv; with no video track,
        // it answers the video section (mid 1) as recvonly.
        assertTrue(answer.contains("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv"))
        assertTrue(answer.contains("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=recvonly"))

        // sdpMid "1" with index 1 targets the second media section, the video one.
        callee.addIceCandidate("1", 1, "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host")
        val remote = (callee.peerConnection as PeerConnection).getRemoteDescription()!!.description
        // The candidate is looked for after the m=video line, showing it went into that section.
        assertTrue(remote.substringAfter("m=video").contains("a=candidate:1 1 udp"))

        val senders = (caller.peerConnection as PeerConnection).getSenders()
        val audio = senders.map { it.track() }.filterIsInstance<AudioTrack>().single()
        val video = senders.map { it.track() }.filterIsInstance<VideoTrack>().single()
        // Muting flips the audio track's enabled flag rather than removing its sender.
        pipeline.toggleMute(true)
        assertFalse(audio.enabled())
        pipeline.toggleMute(false)
        assertTrue(audio.enabled())

        val preview = SurfaceViewRenderer()
        pipeline.renderLocalPreview(preview)
        // The preview is mirrored for the camera used at start, is initialised with an EGL
        // context, and is added as a sink of the video track.
        assertTrue(preview.mirror)
        assertNotNull(preview.eglContext)
        assertTrue(video.sinks().contains(preview))
        pipeline.switchCamera()
        pipeline.renderLocalPreview(preview)
        // After switchCamera, rendering the preview again clears the mirror, so mirroring follows
        // the active camera.
        assertFalse(preview.mirror)
        val remoteView = SurfaceViewRenderer()
        pipeline.renderRemote("peer", remoteView)
        // Remote video is rendered unmirrored.
        assertFalse(remoteView.mirror)

        assertTrue(video.source.isCapturing())
        pipeline.stopLocalMedia()
        // stopLocalMedia stops the camera source's capture.
        assertFalse(video.source.isCapturing())
    }

    @Test fun unparsableRemoteOfferGivesNoAnswer() = runBlocking {
        val callee = PeerConnectionWrapper(context)
        // An unparsable offer yields null instead of throwing.
        assertEquals(null, callee.setRemoteOffer("not sdp"))
    }

    /** Loads calls/ in a class loader that has no org.webrtc, as on a device without the runtime. */
    @Test fun withoutWebRtcTheWrapperReportsNotLinked() {
        val parent = javaClass.classLoader!!
        // This loader defines the classes under chat.hoppr.android.calls itself, from the parent's
        // class bytes, so their references to org.webrtc resolve here and fail. Delegating them to
        // the parent would load them with WebRTC visible.
        val hiding = object : ClassLoader(parent) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> {
                if (name.startsWith("org.webrtc.")) throw ClassNotFoundException(name)
                if (!name.startsWith("chat.hoppr.android.calls.")) return super.loadClass(name, resolve)
                // The lock and the findLoadedClass check keep a class from being defined twice,
                // which defineClass would reject.
                synchronized(getClassLoadingLock(name)) {
                    findLoadedClass(name)?.let { return it }
                    val bytes = parent.getResourceAsStream(name.replace('.', '/') + ".class")!!.readBytes()
                    return defineClass(name, bytes, 0, bytes.size)
                }
            }
        }
        val probe = hiding.loadClass("chat.hoppr.android.calls.WebRTCDependencyLoader")
        // The probe is a Kotlin object reached through its static INSTANCE field; reflection is
        // needed because classes from this loader are not the test's own types.
        val capabilities = probe.getMethod("probe").invoke(probe.getField("INSTANCE").get(null))
        assertEquals("WebRTCCapabilities(present=false, variant=null, reason=no WebRTC runtime on classpath)", capabilities.toString())
        val wrapperClass = hiding.loadClass("chat.hoppr.android.calls.PeerConnectionWrapper")
        val wrapper = wrapperClass.getConstructor(android.content.Context::class.java).newInstance(context)
        // Int::class.java is the primitive int type, matching the Kotlin Int parameter; the call
        // must not throw without WebRTC.
        wrapperClass.getMethod("addIceCandidate", String::class.java, Int::class.java, String::class.java)
            .invoke(wrapper, "0", 0, "candidate:1")
        val state = wrapperClass.getMethod("getState").invoke(wrapper) as StateFlow<*>
        // The state class from the hiding loader differs from the test's, so it is compared by its
        // toString. Without WebRTC the wrapper ends up Failed with that reason.
        assertEquals("Failed(reason=webrtc-not-linked)", state.value.toString())
    }
}
