/*
 * Holds the inputs PayloadRouter.pick weighs: payload size, peer Wi-Fi Direct support, readiness
 * and a metering hint.
 */
package chat.hoppr.android.transport

data class RouteInput(
    val payloadBytes: Int,
    val peerSupportsWifiDirect: Boolean,
    val wifiDirectReady: Boolean,
    val isMeteredHint: Boolean,
)
