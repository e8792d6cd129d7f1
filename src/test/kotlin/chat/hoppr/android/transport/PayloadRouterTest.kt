/*
 * Checks that pick chooses WIFI_DIRECT only when the size reaches SWITCH_THRESHOLD_BYTES, the
 * second and third RouteInput flags are true and the fourth is false; one byte fewer, or any one
 * flag changed, keeps BLE.
 */
package chat.hoppr.android.transport

import org.junit.Assert.assertEquals
import org.junit.Test

class PayloadRouterTest {
    @Test fun largePayloadsMoveToWifiDirectOnlyWhenEveryConditionHolds() {
        val big = PayloadRouter.SWITCH_THRESHOLD_BYTES
        assertEquals(TransportPath.BLE, PayloadRouter.pick(RouteInput(big - 1, true, true, false)))
        assertEquals(TransportPath.WIFI_DIRECT, PayloadRouter.pick(RouteInput(big, true, true, false)))
        assertEquals(TransportPath.BLE, PayloadRouter.pick(RouteInput(big, false, true, false)))
        assertEquals(TransportPath.BLE, PayloadRouter.pick(RouteInput(big, true, false, false)))
        assertEquals(TransportPath.BLE, PayloadRouter.pick(RouteInput(big, true, true, true)))
    }
}
