// Stand-in for the WebRTC runtime (org.webrtc), the device camera and the video renderer, none of
// which can load on a JVM: tracks, sources and a camera with a front and a back device whose
// capturer keeps its state (initialized, capturing, which device), and a renderer that keeps its
// sinks' settings.
package org.webrtc

import android.content.Context

abstract class MediaStreamTrack(private val id: String) {
    private var enabled = true

    fun id(): String = id

    abstract fun kind(): String

    fun enabled(): Boolean = enabled

    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }

    /**
     * Empty here: in the library, dispose frees the native track and later calls on it throw
     * IllegalStateException, but this stub keeps answering id() and enabled().
     */
    fun dispose() {}

    companion object {
        const val AUDIO_TRACK_KIND = "audio"
        const val VIDEO_TRACK_KIND = "video"
    }
}

class AudioSource {
    fun dispose() {}
}

class AudioTrack(id: String, source: AudioSource) : MediaStreamTrack(id) {
    override fun kind(): String = AUDIO_TRACK_KIND
}

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
}

class VideoSource(isScreencast: Boolean) {
    private var capturing = false
    private val observer = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) { capturing = success }
        override fun onCapturerStopped() { capturing = false }
    }

    fun getCapturerObserver(): CapturerObserver = observer

    fun isCapturing(): Boolean = capturing

    fun dispose() {}
}

interface VideoSink

class VideoTrack(id: String, val source: VideoSource) : MediaStreamTrack(id) {
    private val sinks = ArrayList<VideoSink>()

    override fun kind(): String = VIDEO_TRACK_KIND

    fun addSink(sink: VideoSink) {
        sinks += sink
    }

    fun sinks(): List<VideoSink> = sinks.toList()
}

class RendererCommon {
    interface RendererEvents
}

/** The renderer view: keeps the EGL context it was initialized with and its mirroring. */
class SurfaceViewRenderer : VideoSink {
    var eglContext: EglBase.Context? = null
        private set
    var mirror = false
        private set

    fun init(sharedContext: EglBase.Context?, events: RendererCommon.RendererEvents?) {
        eglContext = sharedContext
    }

    fun setMirror(mirror: Boolean) {
        this.mirror = mirror
    }
}

class SurfaceTextureHelper private constructor() {
    fun dispose() {}

    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper =
            SurfaceTextureHelper()
    }
}

interface CameraVideoCapturer {
    interface CameraEventsHandler

    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)
        fun onCameraSwitchError(error: String)
    }
}

class Camera2Capturer(private val enumerator: Camera2Enumerator, private var deviceName: String) : CameraVideoCapturer {
    private var observer: CapturerObserver? = null
    private var capturing = false

    fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver) {
        this.observer = observer
    }

    fun startCapture(width: Int, height: Int, framerate: Int) {
        // The observer hears of the start at once, on the calling thread; the library opens the
        // camera asynchronously and reports from its camera thread.
        val obs = checkNotNull(observer) { "capturer not initialized" }
        capturing = true
        obs.onCapturerStarted(true)
    }

    fun stopCapture() {
        if (!capturing) return
        capturing = false
        observer?.onCapturerStopped()
    }

    /** Moves to the next device facing the other way. */
    fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler?) {
        val front = enumerator.isFrontFacing(deviceName)
        deviceName = enumerator.getDeviceNames().first { enumerator.isFrontFacing(it) != front }
        handler?.onCameraSwitchDone(!front)
    }

    fun dispose() {
        stopCapture()
    }
}

class Camera2Enumerator(private val context: Context) {
    /**
     * Always the same two devices; the library lists the cameras that CameraManager reports.
     */
    fun getDeviceNames(): Array<String> = arrayOf(BACK, FRONT)

    fun isFrontFacing(deviceName: String): Boolean = deviceName == FRONT

    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): Camera2Capturer {
        require(deviceName in getDeviceNames()) { "no camera $deviceName" }
        return Camera2Capturer(this, deviceName)
    }

    private companion object {
        const val BACK = "camera 0, facing back"
        const val FRONT = "camera 1, facing front"
    }
}
