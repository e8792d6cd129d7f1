/*
 * Forms a Wi-Fi Direct group, either by connecting to a discovered peer or by creating a group to
 * host, and records whether this device became group owner. An inFlight flag turns away a second
 * connect or host until the first one reports back. Every path reports through onDone, with false
 * on refusal or failure. electGroupOwner picks the role by address order, and shutdown resets the
 * state and removes the group.
 */
package chat.hoppr.android.wifidirect

import android.annotation.SuppressLint
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pManager
import android.util.Log

class WifiDirectGroupCoordinator(
    private val manager: WifiDirectManager,
    private val discovery: WifiDirectDiscovery,
) {

    private val tag = "WifiDirectGroupCoord"

    @Volatile private var groupOwner: Boolean = false
    @Volatile private var inFlight: Boolean = false

    val isGroupOwner: Boolean get() = groupOwner

    fun connectTo(peer: DiscoveredPeer, onDone: (Boolean) -> Unit) {
        if (inFlight) {
            Log.w(tag, "connectTo ignored — operation already in flight")
            onDone(false); return
        }
        if (peer.deviceAddress.isBlank()) {
            Log.w(tag, "connectTo ignored — empty device address")
            onDone(false); return
        }

        val p2p = manager.p2pManager ?: run {
            Log.w(tag, "connectTo ignored — p2p stack not started")
            onDone(false); return
        }
        val ch = manager.channel ?: run {
            Log.w(tag, "connectTo ignored — p2p stack not started")
            onDone(false); return
        }

        val config = WifiP2pConfig().apply {
            deviceAddress = peer.deviceAddress
            // groupOwnerIntent ranges from 0 to 15, and a higher value asks more strongly to
            // become owner. It is only a preference; the negotiation sets the real role.
            groupOwnerIntent = WifiDirectIdentifiers.GROUP_OWNER_INTENT
        }

        invokeConnect(p2p, ch, config, onDone)
    }

    @SuppressLint("MissingPermission")
    private fun invokeConnect(
        p2p: WifiP2pManager,
        ch: WifiP2pManager.Channel,
        config: WifiP2pConfig,
        onDone: (Boolean) -> Unit,
    ) {
        inFlight = true
        try {
            p2p.connect(ch, config, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    // Cleared before onDone, so the callback can start another operation at once.
                    inFlight = false
                    // Owner negotiation decides the role, so it is read from the connection info.
                    manager.requestConnectionInfo { owner, _ -> groupOwner = owner }
                    onDone(true)
                }

                override fun onFailure(reason: Int) {
                    inFlight = false
                    Log.w(tag, "connect failed: ${reasonLabel(reason)}")
                    onDone(false)
                }
            })
        } catch (t: SecurityException) {
            inFlight = false
            Log.w(tag, "connect denied: ${t.message}")
            onDone(false)
        }
    }
    fun host(onDone: (Boolean) -> Unit) {
        if (inFlight) {
            onDone(false); return
        }
        inFlight = true
        manager.createGroup { ok ->
            inFlight = false
            // Creating a group makes this device its owner. On failure, the previous role is kept.
            if (ok) groupOwner = true
            onDone(ok)
        }
    }
    /**
     * Picks the lowest non-blank address among this device and the peers by string comparison, so
     * devices that see the same set agree. For example, own "b2:..." and peer "a4:..." elect the
     * peer, and groupOwner becomes false. Returns null when every address is blank.
     */
    fun electGroupOwner(peerList: List<DiscoveredPeer>, ownAddress: String): String? {
        val candidates = buildList {
            if (ownAddress.isNotBlank()) add(ownAddress)
            peerList.forEach { if (it.deviceAddress.isNotBlank()) add(it.deviceAddress) }
        }
        if (candidates.isEmpty()) return null
        val winner = candidates.min()
        groupOwner = winner == ownAddress
        return winner
    }

    fun shutdown() {
        // State is cleared before the removal completes, so a new operation can begin while the
        // old group is still being removed.
        inFlight = false
        groupOwner = false
        manager.removeGroup { ok ->
            if (!ok) Log.w(tag, "shutdown — removeGroup failed or no group present")
        }
    }

    private fun reasonLabel(reason: Int): String = when (reason) {
        WifiP2pManager.ERROR -> "ERROR"
        WifiP2pManager.BUSY -> "BUSY"
        WifiP2pManager.NO_SERVICE_REQUESTS -> "NO_SERVICE_REQUESTS"
        else -> "reason=$reason"
    }
}
