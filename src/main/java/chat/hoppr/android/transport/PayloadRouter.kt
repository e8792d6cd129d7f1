package chat.hoppr.android.transport

/** Deterministic path selection between BLE and Wi-Fi Direct. */
object PayloadRouter {
    /** Small payloads stay on BLE; larger payloads move to Wi-Fi Direct when available. */
    const val SWITCH_THRESHOLD_BYTES = 200 * 1024

    fun pick(input: RouteInput): TransportPath {
        // Strictly below 204,800 bytes stays on BLE; exactly 204,800 already qualifies for Wi-Fi
        // Direct.
        if (input.payloadBytes < SWITCH_THRESHOLD_BYTES) {
            return TransportPath.BLE
        }
        // Any unmet condition falls back to BLE.
        if (input.peerSupportsWifiDirect && input.wifiDirectReady && !input.isMeteredHint) {
            return TransportPath.WIFI_DIRECT
        }
        return TransportPath.BLE
    }
}
