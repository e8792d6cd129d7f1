/*
 * Runs Wi-Fi Direct discovery in cycles. Each cycle installs a DNS-SD response listener, adds a
 * service request for SERVICE_TYPE, starts service discovery and then peer discovery. Any failure
 * schedules a retry on the main looper, with a delay that doubles from 5 to 30 seconds. Peer lists
 * come in through onPeersChanged and are published as a StateFlow, with each peer marked by
 * whether its address answered the service query. stop cancels retries, clears the platform
 * requests and forgets matched addresses.
 */
package chat.hoppr.android.wifidirect

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.VisibleForTesting
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class WifiDirectDiscovery(
    private val appContext: Context,
    private val manager: WifiDirectManager,
) {

    private val tag = "WifiDirectDiscovery"
    private val handler = Handler(Looper.getMainLooper())
    private val _peers = MutableStateFlow<List<DiscoveredPeer>>(emptyList())
    val peers: StateFlow<List<DiscoveredPeer>> = _peers.asStateFlow()


    /**
     * Addresses seen in matching DNS-SD responses. They are kept because responses and peer lists
     * arrive separately, so a later onPeersChanged list still marks those peers. Only stop clears
     * this set.
     */
    private val hopprAddresses = mutableSetOf<String>()


    /**
     * Created once and reused across cycles, so each retry adds the same request object again.
     * stop drops it.
     */
    private var serviceRequest: WifiP2pDnsSdServiceRequest? = null
    private var running = false
    /**
     * Delay before the next retry. It is reset to 5 s by start, by refresh and by each successful
     * discovery step.
     */
    @VisibleForTesting internal var backoffMs: Long = BACKOFF_MIN_MS
    /**
     * Checks running when it fires, so a retry that was already posted does nothing after stop.
     */
    private val retryRunnable = Runnable { if (running) runDiscoveryCycle() }

    fun start() {
        // Calling start again is a no-op. Each cycle installs the response listener, so one that
        // p2p was not ready for at start is installed by a later retry.
        if (running) return
        running = true
        backoffMs = BACKOFF_MIN_MS
        runDiscoveryCycle()
    }

    fun stop() {
        running = false
        handler.removeCallbacks(retryRunnable)
        val p2p = manager.p2pManager
        val ch = manager.channel
        if (p2p != null && ch != null) {
            runCatching { p2p.stopPeerDiscovery(ch, null) }
            runCatching { p2p.clearServiceRequests(ch, null) }
        }
        serviceRequest = null
        hopprAddresses.clear()
    }

    /**
     * Restarts the cycle at once with the shortest backoff and drops any pending retry. When
     * stopped, it behaves like start.
     */
    fun refresh() {
        if (!running) { start(); return }
        backoffMs = BACKOFF_MIN_MS
        handler.removeCallbacks(retryRunnable)
        runDiscoveryCycle()
    }

    /**
     * Replaces the whole list rather than merging. A null device address becomes an empty string
     * in the peer, but the lookup uses the null itself, so such a peer is never marked.
     */
    fun onPeersChanged(devices: Collection<WifiP2pDevice>) {
        _peers.value = devices.map { d ->
            DiscoveredPeer(
                deviceAddress = d.deviceAddress.orEmpty(),
                deviceName = d.deviceName,
                status = d.status,
                isHopprService = hopprAddresses.contains(d.deviceAddress),
            )
        }
    }


    @SuppressLint("MissingPermission")
    private fun installResponseListener() {
        val p2p = manager.p2pManager ?: return
        val ch = manager.channel ?: return
        p2p.setDnsSdResponseListeners(
            ch,
            { instanceName, registrationType, device ->
                if (registrationType.contains(WifiDirectIdentifiers.SERVICE_TYPE, ignoreCase = true)) {
                    // The address is remembered and also marked in the current list, because the
                    // peer may already be published or may only show up in a later onPeersChanged.
                    hopprAddresses += device.deviceAddress
                    markHoppr(device.deviceAddress)
                    Log.d(tag, "DNS-SD match: $instanceName via ${device.deviceAddress}")
                }
            },
            { _, _, _ -> /* TXT records unused */ },
        )
    }

    private fun markHoppr(address: String?) {
        if (address.isNullOrEmpty()) return
        // Rewrites only the entries that match. With no matching peer, the same contents are
        // published again.
        _peers.value = _peers.value.map {
            if (it.deviceAddress == address) it.copy(isHopprService = true) else it
        }
    }

    @SuppressLint("MissingPermission")
    private fun runDiscoveryCycle() {
        // Without a started manager the cycle cannot run, so it is retried later with the same
        // backoff instead of failing.
        val p2p = manager.p2pManager ?: run { scheduleRetry("p2p unavailable"); return }
        val ch = manager.channel ?: run { scheduleRetry("p2p unavailable"); return }
        installResponseListener()

        val request = serviceRequest ?: WifiP2pDnsSdServiceRequest.newInstance(
            WifiDirectIdentifiers.SERVICE_TYPE,
        ).also { serviceRequest = it }

        // Each step starts only after the previous one succeeds: service discovery after the
        // request is added, and peer discovery after service discovery starts. A failure at any
        // step retries the whole cycle, including installing the listener again.
        p2p.addServiceRequest(
            ch,
            request,
            object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    p2p.discoverServices(
                        ch,
                        object : WifiP2pManager.ActionListener {
                            override fun onSuccess() {
                                backoffMs = BACKOFF_MIN_MS
                                startPeerDiscovery(p2p, ch)
                            }

                            override fun onFailure(reason: Int) {
                                scheduleRetry("discoverServices reason=$reason")
                            }
                        },
                    )
                }

                override fun onFailure(reason: Int) {
                    scheduleRetry("addServiceRequest reason=$reason")
                }
            },
        )
    }

    @SuppressLint("MissingPermission")
    @VisibleForTesting
    internal fun startPeerDiscovery(p2p: WifiP2pManager, ch: WifiP2pManager.Channel) {
        p2p.discoverPeers(
            ch,
            object : WifiP2pManager.ActionListener {
                override fun onSuccess() { backoffMs = BACKOFF_MIN_MS }
                override fun onFailure(reason: Int) {
                    scheduleRetry("discoverPeers reason=$reason")
                }
            },
        )
    }

    @VisibleForTesting
    internal fun scheduleRetry(reason: String) {
        Log.w(tag, "retry in ${backoffMs}ms ($reason)")
        if (!running) return
        // Removing the callback first keeps at most one retry pending.
        handler.removeCallbacks(retryRunnable)
        handler.postDelayed(retryRunnable, backoffMs)
        // The delay doubles after posting, so successive retries wait 5, 10, 20, 30 and then 30
        // seconds until a success resets it.
        backoffMs = (backoffMs * 2).coerceAtMost(BACKOFF_MAX_MS)
    }

    private companion object {
        const val BACKOFF_MIN_MS = 5_000L
        const val BACKOFF_MAX_MS = 30_000L
    }
}
