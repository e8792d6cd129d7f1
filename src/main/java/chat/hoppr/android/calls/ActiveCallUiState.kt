package chat.hoppr.android.calls

// Plain data class, no logic.
data class ActiveCallUiState(
    val peerNickname: String,
    val secondsElapsed: Int,
    val localMuted: Boolean,
    val localVideoOn: Boolean,
    val bitrateKbps: Int?,
    val connectionQuality: ConnectionQuality,
)
