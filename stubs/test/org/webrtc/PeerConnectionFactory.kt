// Stand-in for the WebRTC runtime (org.webrtc), whose native library cannot load on a JVM: the
// factory, its initialization and the EGL and codec factories that calls/ reaches by reflection.
package org.webrtc

import android.content.Context

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(context: Context): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        /**
         * Ignores the factory passed in, as does the decoder setter below; the library keeps them
         * for the connections it creates.
         */
        fun setVideoEncoderFactory(factory: VideoEncoderFactory): Builder = this

        fun setVideoDecoderFactory(factory: VideoDecoderFactory): Builder = this

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory()
        }
    }

    private var disposed = false

    /**
     * Ignores the configuration and observer, and gives null only after dispose.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        if (disposed) null else PeerConnection()

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack(id, source)

    fun createVideoSource(isScreencast: Boolean): VideoSource = VideoSource(isScreencast)

    fun createVideoTrack(id: String, source: VideoSource): VideoTrack = VideoTrack(id, source)

    fun dispose() {
        disposed = true
    }

    companion object {
        @Volatile private var initialized = false

        @JvmStatic fun initialize(options: InitializationOptions) {
            initialized = true
        }

        @JvmStatic fun builder(): Builder = Builder()
    }
}

open class EglBase private constructor() {
    interface Context

    private val context = object : Context {}
    private var released = false

    fun getEglBaseContext(): Context {
        check(!released) { "EglBase released" }
        return context
    }

    fun release() {
        released = true
    }

    companion object {
        @JvmStatic fun create(): EglBase = EglBase()
    }
}

interface VideoEncoderFactory

interface VideoDecoderFactory

class DefaultVideoEncoderFactory(
    sharedContext: EglBase.Context?,
    enableIntelVp8Encoder: Boolean,
    enableH264HighProfile: Boolean,
) : VideoEncoderFactory

class DefaultVideoDecoderFactory(sharedContext: EglBase.Context?) : VideoDecoderFactory
