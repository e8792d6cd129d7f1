package chat.hoppr.android.calls

/**
 * Snapshot for the incoming-call overlay. Surfaces the caller's
 * nickname, short fingerprint prefix and whether the call is video.
 */
data class IncomingCallUiState(
    val callerNickname: String,
    val callerFingerprintPrefix: String,
    val isVideo: Boolean,
)
