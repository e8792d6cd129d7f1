package chat.hoppr.android.calls

/**
 * Detects whether any WebRTC SDP runtime is available without forcing the
 * `:app` module to declare a compile-time dependency.
 *
 * The detection is best-effort: a class only resolves if a vendor package
 * was actually merged into the APK. If neither library is on the classpath
 * the probe reports `present = false` instead of throwing.
 */
object WebRTCDependencyLoader {
    private const val STREAM_CLASS = "io.getstream.webrtc.android.StreamPeerConnectionFactory"
    private const val GOOGLE_CLASS = "org.webrtc.PeerConnectionFactory"

    /**
     * Stream is probed first, so if both runtimes are present the variant is "stream".
     */
    fun probe(): WebRTCCapabilities {
        resolve(STREAM_CLASS)?.let { return WebRTCCapabilities(true, "stream", "resolved $it") }
        resolve(GOOGLE_CLASS)?.let { return WebRTCCapabilities(true, "google", "resolved $it") }
        return WebRTCCapabilities(false, null, "no WebRTC runtime on classpath")
    }

    /**
     * Class.forName also runs static initializers. Any error there, not just a missing class,
     * counts as absent.
     */
    private fun resolve(fqcn: String): String? = try {
        Class.forName(fqcn)
        fqcn
    } catch (_: ClassNotFoundException) {
        null
    } catch (_: Throwable) {
        null
    }
}
