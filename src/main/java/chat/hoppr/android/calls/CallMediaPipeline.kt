/*
 * Drives the WebRTC Android library only through reflection to build a peer connection factory,
 * local microphone and camera tracks, and video renderer setup. startLocalMedia must run first: it
 * initialises the library, creates the EGL base shared by the codec factories, capture helper and
 * renderers, and then builds the tracks. attachToPeerConnection, renderLocalPreview, toggleMute
 * and switchCamera read the nullable handles it fills, so before startup or after stopLocalMedia
 * they do nothing. Reflective failures are swallowed, and a failure during startup tears
 * everything down through stopLocalMedia.
 */
package chat.hoppr.android.calls

/**
 * Manages local media: microphone track, camera capture with front/back
 * switch, and rendering of local/remote video.
 *
 * Reflection-driven so it compiles even when the WebRTC runtime is
 * absent. When WebRTC isn't available every method is a no-op.
 */
class CallMediaPipeline(
    private val appContext: android.content.Context,
) {
    /**
     * Probed once at construction; each public method except stopLocalMedia checks it, and
     * stopLocalMedia finds only null handles when it is false.
     */
    private val webrtcAvailable: Boolean = WebRTCDependencyLoader.probe().present

    /**
     * Every handle is typed Any? because WebRTC classes are reached only by reflection; each stays
     * null until startLocalMedia creates it and is reset to null by stopLocalMedia.
     */
    private var factory: Any? = null
    private var audioSource: Any? = null
    private var videoSource: Any? = null
    private var videoCapturer: Any? = null
    private var surfaceHelper: Any? = null
    private var localAudioTrack: Any? = null
    private var localVideoTrack: Any? = null
    private var eglBase: Any? = null
    /**
     * Starts true, is set from the chosen camera's facing in createVideoTrack, flipped by
     * switchCamera, and read by renderLocalPreview to decide mirroring.
     */
    private var usingFrontCamera: Boolean = true
    /**
     * Set only after the whole startup succeeds, so a failed start can be retried.
     */
    private var started = false

    /** Sets up the PeerConnectionFactory and the requested local tracks. */
    fun startLocalMedia(
        video: Boolean,
        audio: Boolean,
    ) {
        // A second call while started returns at once, even with different flags, so
        // stopLocalMedia must run before tracks can be rebuilt.
        if (!webrtcAvailable || started) return
        try {
            val optsCls = Class.forName("org.webrtc.PeerConnectionFactory\$InitializationOptions")
            val builder =
                optsCls.getMethod("builder", android.content.Context::class.java)
                    .invoke(null, appContext)
            val initOpts = builder.javaClass.getMethod("createInitializationOptions").invoke(builder)
            // The static initialize call must come before the factory builder is used.
            Class.forName("org.webrtc.PeerConnectionFactory")
                .getMethod("initialize", optsCls).invoke(null, initOpts)

            val eglCls = Class.forName("org.webrtc.EglBase")
            // Kept in a field so stopLocalMedia can release it and renderers can share its
            // context.
            eglBase = eglCls.getMethod("create").invoke(null)
            val egl = eglCls.getMethod("getEglBaseContext").invoke(eglBase)
            val encFactoryCls = Class.forName("org.webrtc.DefaultVideoEncoderFactory")
            // The constructor takes the EGL context and two flags, which in this library enable
            // the Intel VP8 encoder and H.264 high profile.
            val enc =
                encFactoryCls.getConstructor(
                    Class.forName("org.webrtc.EglBase\$Context"),
                    java.lang.Boolean.TYPE,
                    java.lang.Boolean.TYPE,
                ).newInstance(egl, true, true)
            val decFactoryCls = Class.forName("org.webrtc.DefaultVideoDecoderFactory")
            val dec = decFactoryCls.getConstructor(Class.forName("org.webrtc.EglBase\$Context")).newInstance(egl)

            val factoryBuilder = Class.forName("org.webrtc.PeerConnectionFactory").getMethod("builder").invoke(null)
            factoryBuilder.javaClass.getMethod(
                "setVideoEncoderFactory",
                Class.forName("org.webrtc.VideoEncoderFactory"),
            ).invoke(factoryBuilder, enc)
            factoryBuilder.javaClass.getMethod(
                "setVideoDecoderFactory",
                Class.forName("org.webrtc.VideoDecoderFactory"),
            ).invoke(factoryBuilder, dec)
            // The factory must exist before the track helpers run, since both dereference it with
            // !!.
            factory = factoryBuilder.javaClass.getMethod("createPeerConnectionFactory").invoke(factoryBuilder)

            // The helpers catch their own errors, so a missing microphone or camera leaves that
            // track null while started still becomes true.
            if (audio) createAudioTrack()
            if (video) createVideoTrack(egl!!)
            started = true
        } catch (_: Throwable) {
            // Rolls back whatever was created before the throw, leaving started false.
            stopLocalMedia()
        }
    }

    private fun createAudioTrack() {
        try {
            val audioOptions: Any =
                Class.forName("org.webrtc.MediaConstraints")
                    .getConstructor().newInstance()
            // Turn on echo cancellation, noise suppression and auto gain control.
            val consCls = Class.forName("org.webrtc.MediaConstraints\$KeyValuePair")
            @Suppress("UNCHECKED_CAST")
            val list =
                Class.forName("org.webrtc.MediaConstraints")
                    .getField("mandatory").get(audioOptions) as ArrayList<Any>
            val pairCtor = consCls.getConstructor(String::class.java, String::class.java)
            list.add(pairCtor.newInstance("googEchoCancellation", "true"))
            list.add(pairCtor.newInstance("googNoiseSuppression", "true"))
            list.add(pairCtor.newInstance("googAutoGainControl", "true"))
            // The source is kept apart from the track so stopLocalMedia can dispose both.
            audioSource =
                factory!!.javaClass.getMethod(
                    "createAudioSource",
                    Class.forName("org.webrtc.MediaConstraints"),
                ).invoke(factory, audioOptions)
            localAudioTrack =
                factory!!.javaClass.getMethod(
                    "createAudioTrack",
                    String::class.java,
                    Class.forName("org.webrtc.AudioSource"),
                ).invoke(factory, "hoppr-audio", audioSource)
        } catch (_: Throwable) {
        }
    }

    private fun createVideoTrack(egl: Any) {
        try {
            val enum =
                Class.forName("org.webrtc.Camera2Enumerator")
                    .getConstructor(android.content.Context::class.java).newInstance(appContext)
            val devices =
                Class.forName("org.webrtc.Camera2Enumerator").getMethod("getDeviceNames")
                    .invoke(enum) as Array<*>
            // Prefer a front-facing camera, otherwise fall back to the first device.
            val front =
                devices.firstOrNull { n ->
                    n is String && Class.forName("org.webrtc.Camera2Enumerator")
                        .getMethod("isFrontFacing", String::class.java).invoke(enum, n) as Boolean
                }
                    ?: devices.firstOrNull()
            // With no camera devices this returns with no capturer, so video stays off and
            // switchCamera does nothing. For devices "0" (back) and "1" (front), "1" is chosen;
            // with only "0", that one is used and usingFrontCamera becomes false.
            val name = front as? String ?: return
            usingFrontCamera =
                Class.forName("org.webrtc.Camera2Enumerator")
                    .getMethod("isFrontFacing", String::class.java).invoke(enum, name) as Boolean
            // Created without a camera events handler, so no capture events are observed.
            videoCapturer =
                Class.forName("org.webrtc.Camera2Enumerator").getMethod(
                    "createCapturer",
                    String::class.java,
                    Class.forName("org.webrtc.CameraVideoCapturer\$CameraEventsHandler"),
                ).invoke(enum, name, null)

            val helperCls = Class.forName("org.webrtc.SurfaceTextureHelper")
            // The helper gets its own named thread and shares the EGL context, so captured
            // textures live in that context.
            surfaceHelper =
                helperCls.getMethod(
                    "create",
                    String::class.java,
                    Class.forName("org.webrtc.EglBase\$Context"),
                ).invoke(null, "HopprCapture", egl)

            // The false argument marks the source as not a screencast.
            videoSource =
                factory!!.javaClass.getMethod("createVideoSource", java.lang.Boolean.TYPE)
                    .invoke(factory, false)
            val capturerObserver =
                videoSource!!.javaClass.getMethod("getCapturerObserver").invoke(videoSource)
            // initialize must precede startCapture; the capturer observer routes frames into
            // videoSource.
            videoCapturer!!.javaClass.getMethod(
                "initialize",
                helperCls,
                android.content.Context::class.java,
                Class.forName("org.webrtc.CapturerObserver"),
            )
                .invoke(videoCapturer, surfaceHelper, appContext, capturerObserver)
            // Requests 1280 by 720 at 30 frames per second.
            videoCapturer!!.javaClass.getMethod("startCapture", java.lang.Integer.TYPE, java.lang.Integer.TYPE, java.lang.Integer.TYPE)
                .invoke(videoCapturer, 1280, 720, 30)

            localVideoTrack =
                factory!!.javaClass.getMethod(
                    "createVideoTrack",
                    String::class.java,
                    Class.forName("org.webrtc.VideoSource"),
                ).invoke(factory, "hoppr-video", videoSource)
        } catch (_: Throwable) {
        }
    }

    /**
     * Stops capture before disposing the capturer, disposes tracks before their sources, then the
     * factory, and releases the EGL base last because the other objects were created on its
     * context. Each step has its own guard so one failure does not skip the rest, and repeated
     * calls do nothing since null handles skip every step.
     */
    fun stopLocalMedia() {
        try {
            videoCapturer?.javaClass?.getMethod("stopCapture")?.invoke(videoCapturer)
        } catch (_: Throwable) {
        }
        try {
            videoCapturer?.javaClass?.getMethod("dispose")?.invoke(videoCapturer)
        } catch (_: Throwable) {
        }
        try {
            surfaceHelper?.javaClass?.getMethod("dispose")?.invoke(surfaceHelper)
        } catch (_: Throwable) {
        }
        try {
            localVideoTrack?.javaClass?.getMethod("dispose")?.invoke(localVideoTrack)
        } catch (_: Throwable) {
        }
        try {
            localAudioTrack?.javaClass?.getMethod("dispose")?.invoke(localAudioTrack)
        } catch (_: Throwable) {
        }
        try {
            videoSource?.javaClass?.getMethod("dispose")?.invoke(videoSource)
        } catch (_: Throwable) {
        }
        try {
            audioSource?.javaClass?.getMethod("dispose")?.invoke(audioSource)
        } catch (_: Throwable) {
        }
        try {
            factory?.javaClass?.getMethod("dispose")?.invoke(factory)
        } catch (_: Throwable) {
        }
        try {
            eglBase?.javaClass?.getMethod("release")?.invoke(eglBase)
        } catch (_: Throwable) {
        }
        // Clearing the handles makes the other public methods return early until the next start.
        videoCapturer = null
        surfaceHelper = null
        videoSource = null
        audioSource = null
        localVideoTrack = null
        localAudioTrack = null
        factory = null
        eglBase = null
        started = false
    }

    /** Hand local media tracks to [pc]. */
    fun attachToPeerConnection(pc: PeerConnectionWrapper) {
        if (!webrtcAvailable) return
        try {
            // Looks up addLocalTrack(Any, List) on the wrapper, so any change to that signature
            // makes this throw and attach nothing.
            val addTrackMethod =
                pc.javaClass.getMethod(
                    "addLocalTrack",
                    Any::class.java,
                    java.util.List::class.java,
                )
            // Audio is added before video, both under the same single stream id; a null track is
            // skipped.
            localAudioTrack?.let { track ->
                addTrackMethod.invoke(
                    pc,
                    track,
                    listOf("hoppr-stream"),
                )
            }
            localVideoTrack?.let { track ->
                addTrackMethod.invoke(
                    pc,
                    track,
                    listOf("hoppr-stream"),
                )
            }
        } catch (_: Throwable) {
        }
    }

    /** Attach a local render sink to [view] (a `SurfaceViewRenderer`). */
    fun renderLocalPreview(view: Any) {
        if (!webrtcAvailable || localVideoTrack == null) return
        try {
            val eglCtx =
                eglBase?.javaClass?.getMethod("getEglBaseContext")
                    ?.invoke(eglBase)
            // The renderer is initialised with the shared EGL context and no events listener
            // before it is added as a sink.
            view.javaClass.getMethod(
                "init",
                Class.forName("org.webrtc.EglBase\$Context"),
                Class.forName("org.webrtc.RendererCommon\$RendererEvents"),
            )
                .invoke(view, eglCtx, null)
            // Mirrors the preview only for a front camera, so it looks like a mirror image to the
            // user.
            view.javaClass.getMethod("setMirror", java.lang.Boolean.TYPE).invoke(view, usingFrontCamera)
            // The view is passed as the VideoSink that receives local frames.
            localVideoTrack!!.javaClass.getMethod(
                "addSink",
                Class.forName("org.webrtc.VideoSink"),
            ).invoke(localVideoTrack, view)
        } catch (_: Throwable) {
        }
    }

    /** Prepare [view] (a `SurfaceViewRenderer`) for rendering remote video. */
    fun renderRemote(
        @Suppress("UNUSED_PARAMETER") peerId: String,
        view: Any,
    ) {
        // Only initialises the view with the shared context; no track sink is added here.
        if (!webrtcAvailable) return
        try {
            val eglCtx =
                eglBase?.javaClass?.getMethod("getEglBaseContext")
                    ?.invoke(eglBase)
            view.javaClass.getMethod(
                "init",
                Class.forName("org.webrtc.EglBase\$Context"),
                Class.forName("org.webrtc.RendererCommon\$RendererEvents"),
            )
                .invoke(view, eglCtx, null)
            // Remote video is never mirrored.
            view.javaClass.getMethod("setMirror", java.lang.Boolean.TYPE).invoke(view, false)
        } catch (_: Throwable) {
        }
    }

    fun toggleMute(on: Boolean) {
        if (!webrtcAvailable) return
        try {
            // The flag is inverted: toggleMute(true) disables the track and toggleMute(false)
            // re-enables it; with no audio track nothing happens.
            localAudioTrack?.javaClass?.getMethod("setEnabled", java.lang.Boolean.TYPE)?.invoke(localAudioTrack, !on)
        } catch (_: Throwable) {
        }
    }

    fun switchCamera() {
        if (!webrtcAvailable || videoCapturer == null) return
        try {
            val cb =
                Class.forName("org.webrtc.CameraVideoCapturer\$CameraSwitchHandler")
            // No switch handler is passed, so no completion is reported.
            videoCapturer!!.javaClass.getMethod("switchCamera", cb).invoke(videoCapturer, null)
            // Flipped as soon as the call returns; an already attached preview keeps its mirror
            // setting because only renderLocalPreview reads this flag.
            usingFrontCamera = !usingFrontCamera
        } catch (_: Throwable) {
        }
    }
}
