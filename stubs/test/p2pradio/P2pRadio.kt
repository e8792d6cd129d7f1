// Stand-in for the device's Wi-Fi P2P radio: Robolectric's ShadowWifiP2pManager plus the
// service-discovery and local-service calls it lacks, answered on the main looper like the
// framework, with failures that a test can queue per call.
package p2pradio

import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager

@Implements(WifiP2pManager::class)
class P2pRadio : ShadowWifiP2pManager() {
    companion object {
        val calls = mutableListOf<String>()
        val failures = mutableMapOf<String, Int>()
        val localServices = mutableListOf<WifiP2pServiceInfo>()
        var dnsSdListener: WifiP2pManager.DnsSdServiceResponseListener? = null

        fun clear() {
            calls.clear()
            failures.clear()
            localServices.clear()
            dnsSdListener = null
        }
    }

    /**
     * Failures come only from the queued counts and always carry BUSY; the framework can also
     * report ERROR or P2P_UNSUPPORTED.
     */
    private fun answer(call: String, listener: WifiP2pManager.ActionListener?) {
        calls += call
        val failing = (failures[call] ?: 0) > 0
        if (failing) failures[call] = failures.getValue(call) - 1
        Handler(Looper.getMainLooper()).post {
            if (failing) listener?.onFailure(WifiP2pManager.BUSY) else listener?.onSuccess()
        }
    }

    @Implementation
    fun addServiceRequest(c: WifiP2pManager.Channel, req: WifiP2pServiceRequest, l: WifiP2pManager.ActionListener?) =
        answer("addServiceRequest", l)

    @Implementation
    fun discoverServices(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) = answer("discoverServices", l)

    @Implementation
    fun discoverPeers(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) = answer("discoverPeers", l)

    @Implementation
    fun stopPeerDiscovery(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) = answer("stopPeerDiscovery", l)

    @Implementation
    fun clearServiceRequests(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) = answer("clearServiceRequests", l)

    @Implementation
    fun setDnsSdResponseListeners(
        c: WifiP2pManager.Channel,
        servListener: WifiP2pManager.DnsSdServiceResponseListener?,
        txtListener: WifiP2pManager.DnsSdTxtRecordListener?,
    ) {
        // The TXT record listener is dropped, so TXT responses never reach the caller, unlike the
        // framework, which keeps both listeners.
        dnsSdListener = servListener
    }

    @Implementation
    fun addLocalService(c: WifiP2pManager.Channel, info: WifiP2pServiceInfo, l: WifiP2pManager.ActionListener?) {
        localServices += info
        answer("addLocalService", l)
    }

    @Implementation
    fun removeLocalService(c: WifiP2pManager.Channel, info: WifiP2pServiceInfo, l: WifiP2pManager.ActionListener?) {
        localServices -= info
        answer("removeLocalService", l)
    }
}
