/*
 * Publishes one DNS-SD local service through the channel owned by WifiDirectManager, whose TXT
 * record carries the peer id, variant, listen port and protocol version. start and stop switch
 * advertising on and off. setTxtRecord stores new values and, while advertising, removes the old
 * record and adds a new one. WifiDirectManager.start must already have run; otherwise registration
 * only logs and returns, while this class still counts itself as started.
 */
package chat.hoppr.android.wifidirect

import android.content.Context
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.util.Log

/**
 * Local service advertiser exposing the `_hoppr._tcp` DNS-SD record
 * over Wi-Fi Direct. The TXT payload contains:
 *  - `peer_id`: hex-encoded peer id
 *  - `proto_variant`: protocol variant key
 *  - `port`: LMP TCP port (48484)
 *  - `v`: protocol version (currently "1")
 */
public class WifiDirectServiceAdvertiser(
    private val appContext: Context,
    private val manager: WifiDirectManager,
) {
    /**
     * Holds the exact object passed to addLocalService, because unregisterCurrent hands that same
     * instance to removeLocalService.
     */
    private var currentServiceInfo: WifiP2pDnsSdServiceInfo? = null
    private var started: Boolean = false
    private var peerIdHex: String = ""
    private var variant: String = DEFAULT_VARIANT

    /** Update the TXT payload; re-registers the service if advertising. */
    public fun setTxtRecord(peerIdHex: String, variant: String) {
        this.peerIdHex = peerIdHex
        // A blank variant falls back to the default instead of advertising an empty value.
        this.variant = variant.ifBlank { DEFAULT_VARIANT }
        // When not advertising, the values are only stored and are used by the next start.
        if (started) {
            unregisterCurrent()
            registerService()
        }
    }

    public fun start() {
        if (started) return
        // Set before registering, so a failed or skipped registration still counts as started.
        // Calling start again does nothing until stop is called.
        started = true
        registerService()
    }

    public fun stop() {
        if (!started) return
        started = false
        unregisterCurrent()
    }

    private fun registerService() {
        val mgr = manager.p2pManager ?: run {
            Log.w(TAG, "WifiP2pManager unavailable; cannot advertise")
            return
        }
        val ch = manager.channel ?: run {
            Log.w(TAG, "WifiP2pManager channel unavailable; cannot advertise")
            return
        }
        // linkedMapOf keeps the keys in insertion order, so the TXT record lists them in this
        // sequence.
        val txt = linkedMapOf(
            TXT_PEER_ID to peerIdHex,
            TXT_PROTO_VARIANT to variant,
            TXT_PORT to WifiDirectIdentifiers.LISTEN_PORT.toString(),
            TXT_VERSION to PROTOCOL_VERSION,
        )
        val info = WifiP2pDnsSdServiceInfo.newInstance(
            WifiDirectIdentifiers.SERVICE_INSTANCE,
            WifiDirectIdentifiers.SERVICE_TYPE,
            txt,
        )
        // Stored before the outcome of addLocalService is known, so stop also tries to remove a
        // record whose registration failed.
        currentServiceInfo = info
        try {
            mgr.addLocalService(ch, info, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    Log.d(TAG, "Hoppr DNS-SD service registered (peer=$peerIdHex variant=$variant)")
                }
                override fun onFailure(reason: Int) {
                    Log.w(TAG, "addLocalService failed: $reason")
                }
            })
        } catch (t: SecurityException) {
            Log.w(TAG, "addLocalService denied: ${t.message}")
        }
    }

    private fun unregisterCurrent() {
        val info = currentServiceInfo ?: return
        // Cleared before the manager checks. Repeated calls therefore never remove twice, and if
        // the channel is already gone the record is forgotten without a removal request.
        currentServiceInfo = null
        val mgr = manager.p2pManager ?: return
        val ch = manager.channel ?: return
        try {
            mgr.removeLocalService(ch, info, object : WifiP2pManager.ActionListener {
                override fun onSuccess() { Log.d(TAG, "Hoppr DNS-SD service removed") }
                override fun onFailure(reason: Int) { Log.w(TAG, "removeLocalService failed: $reason") }
            })
        } catch (t: SecurityException) {
            Log.w(TAG, "removeLocalService denied: ${t.message}")
        }
    }

    public companion object {
        private const val TAG = "HopprWifiDirectAdv"
        private const val TXT_PEER_ID = "peer_id"
        private const val TXT_PROTO_VARIANT = "proto_variant"
        private const val TXT_PORT = "port"
        private const val TXT_VERSION = "v"
        private const val PROTOCOL_VERSION = "1"
        private const val DEFAULT_VARIANT = "hoppr"
    }
}
