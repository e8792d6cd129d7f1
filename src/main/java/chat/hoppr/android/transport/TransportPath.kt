/*
 * Names the two transports PayloadRouter.pick can choose, with BLE as its fallback.
 */
package chat.hoppr.android.transport

enum class TransportPath {
    BLE,
    WIFI_DIRECT,
}
