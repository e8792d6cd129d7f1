/*
 * Snapshot of Wi-Fi Direct status: enabled flag, role, owner address, client count and last error.
 */
package chat.hoppr.android.wifidirect

data class WifiDirectState(
    val enabled: Boolean = false,
    val role: WifiDirectRole = WifiDirectRole.UNDETERMINED,
    val groupOwnerAddress: String? = null,
    val clientCount: Int = 0,
    val error: String? = null,
)
