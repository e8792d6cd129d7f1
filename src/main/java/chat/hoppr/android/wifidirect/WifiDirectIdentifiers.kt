/*
 * Shared constants for Wi-Fi Direct discovery, connection and framing. MAX_FRAME_BYTES equals
 * WifiDirectFramer.MAX_FRAME, which is 16 MiB.
 */
package chat.hoppr.android.wifidirect

object WifiDirectIdentifiers {

    const val SERVICE_TYPE: String = "_hoppr._tcp"
    const val SERVICE_INSTANCE: String = "hoppr"
    const val LISTEN_PORT: Int = 48484
    const val GROUP_OWNER_INTENT: Int = 6
    const val MAX_FRAME_BYTES: Int = 16 * 1024 * 1024
    const val PAYLOAD_SWITCH_THRESHOLD_BYTES: Long = 200 * 1024L
    const val DISCOVERY_TIMEOUT_MS: Long = 30_000L
    const val CONNECT_TIMEOUT_MS: Long = 20_000L
}
