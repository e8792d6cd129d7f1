/*
 * Immutable snapshot of one Wi-Fi Direct peer, flagged when it answered the service query.
 */
package chat.hoppr.android.wifidirect

data class DiscoveredPeer(
    val deviceAddress: String,
    val deviceName: String?,
    val status: Int,
    val isHopprService: Boolean,
)
