package chat.hoppr.android.calls

/**
 * Result of probing whether a WebRTC SDP runtime is on the classpath.
 *
 * `present = false` means neither the Stream nor the Google WebRTC runtime
 * could be resolved via reflection.
 */
data class WebRTCCapabilities(
    val present: Boolean,
    val variant: String?,
    val reason: String?,
)
