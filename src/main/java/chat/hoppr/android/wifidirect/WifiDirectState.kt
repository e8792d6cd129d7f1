package chat.hoppr.android.wifidirect

/**
 * Defaults describe the idle state: disabled, role undetermined, no peers.
 */
data class WifiDirectState(
    val enabled: Boolean = false,
    val role: WifiDirectRole = WifiDirectRole.UNDETERMINED,
    val groupIp: String? = null,
    val connectedPeers: Int = 0,
    val error: String? = null,
)
