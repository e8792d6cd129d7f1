/*
 * Wraps the platform Wi-Fi Direct manager and its channel, and folds what the framework reports
 * into one observable WifiDirectState. start obtains the manager, opens the channel and registers
 * a receiver for four P2P broadcasts. Connection-change broadcasts trigger two asynchronous
 * queries, and each query updates its own fields of the state. createGroup, removeGroup,
 * requestConnectionInfo and the advertiser all read manager and channel, so start must succeed
 * first; before that, or after stop, these methods answer through their callbacks with false or
 * null. Failures are written to the state's error field, not thrown.
 */
package chat.hoppr.android.wifidirect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Wrapper around `WifiP2pManager` + `WifiP2pManager.Channel` that
 * exposes a [StateFlow] of [WifiDirectState] for the UI to observe.
 *
 * Threading model:
 *  - The channel is initialized on the main looper, so listener
 *    callbacks arrive there and state mutation needs no extra locks.
 */
public class WifiDirectManager(
    private val appContext: Context,
) {
    /**
     * Set only by start and cleared by stop, so internal readers see null whenever the manager is
     * not running.
     */
    internal var manager: WifiP2pManager? = null
        private set
    internal var channel: WifiP2pManager.Channel? = null
        private set
    private var receiver: BroadcastReceiver? = null
    /**
     * Becomes true only after the receiver registers. If registration throws, it stays false while
     * manager and channel stay set, so a later start runs the whole setup again.
     */
    private var started: Boolean = false

    /**
     * Internal so other classes in the module can write to it; every update here uses copy, so
     * fields a step does not touch keep their values.
     */
    internal val _state: MutableStateFlow<WifiDirectState> =
        MutableStateFlow(WifiDirectState())
    public val state: StateFlow<WifiDirectState> = _state.asStateFlow()

    /** Raw underlying manager — for the advertiser/discoverer. */
    internal val p2pManager: WifiP2pManager? get() = manager

    /** Register broadcast receiver + create the Wi-Fi Direct channel. */
    public fun start() {
        // Repeated calls are no-ops once setup has completed.
        if (started) return
        // The safe cast yields null when the service is absent or of another type; only the error
        // is recorded and nothing is registered.
        val mgr = appContext.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
            ?: run {
                _state.value = _state.value.copy(error = "WifiP2pManager unavailable")
                return
            }
        // The trailing lambda is the channel listener, which the framework calls when the channel
        // is lost.
        val ch = mgr.initialize(appContext, Looper.getMainLooper()) {
            // Channel disconnected — surface to state, but don't auto-recreate.
            _state.value = _state.value.copy(error = "channel disconnected")
        }
        manager = mgr
        channel = ch

        val filter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        }
        val rcv = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                intent?.let { handleBroadcast(it) }
            }
        }
        try {
            appContext.registerReceiver(rcv, filter)
            receiver = rcv
            started = true
        } catch (t: Throwable) {
            _state.value = _state.value.copy(error = "registerReceiver failed: ${t.message}")
        }
    }

    /**
     * Can be called in any state because each step checks for null first. The receiver is
     * unregistered before manager and channel are dropped, and a broadcast that still arrives
     * takes the early return in the connection branch.
     */
    public fun stop() {
        receiver?.let {
            try {
                appContext.unregisterReceiver(it)
            } catch (e: Throwable) {
                // already unregistered, fine
            }
        }
        receiver = null
        try {
            channel?.close()
        } catch (e: Throwable) {
            // Failure to close is ignored.
        }
        channel = null
        manager = null
        started = false
    }

    /** Ask the framework to become the group owner. */
    public fun createGroup(onResult: (Boolean) -> Unit) {
        // `return onResult(false)` calls the callback and then leaves the function, because both
        // return Unit.
        val mgr = manager ?: return onResult(false)
        val ch = channel ?: return onResult(false)
        try {
            // The result arrives later through the listener; the callback is not invoked before
            // this call returns.
            mgr.createGroup(ch, object : WifiP2pManager.ActionListener {
                override fun onSuccess() = onResult(true)
                override fun onFailure(reason: Int) {
                    _state.value = _state.value.copy(error = "createGroup failed: $reason")
                    onResult(false)
                }
            })
        } catch (t: SecurityException) {
            // Missing permissions surface as a SecurityException.
            _state.value = _state.value.copy(error = "createGroup denied: ${t.message}")
            onResult(false)
        }
    }

    public fun removeGroup(onResult: (Boolean) -> Unit) {
        val mgr = manager ?: return onResult(false)
        val ch = channel ?: return onResult(false)
        mgr.removeGroup(ch, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                // A successful removal resets role, address and client count, but leaves enabled
                // and any earlier error unchanged.
                _state.value = _state.value.copy(role = WifiDirectRole.UNDETERMINED, groupOwnerAddress = null, clientCount = 0)
                onResult(true)
            }
            override fun onFailure(reason: Int) {
                _state.value = _state.value.copy(error = "removeGroup failed: $reason")
                onResult(false)
            }
        })
    }

    /** Report whether this device is group owner and the group owner's address. */
    public fun requestConnectionInfo(onInfo: (Boolean /* isGroupOwner */, String? /* go address */) -> Unit) {
        val mgr = manager ?: return onInfo(false, null)
        val ch = channel ?: return onInfo(false, null)
        // A null info is reported as not group owner with no address, the same answer given when
        // not started.
        mgr.requestConnectionInfo(ch) { info ->
            if (info == null) return@requestConnectionInfo onInfo(false, null)
            onInfo(info.isGroupOwner, info.groupOwnerAddress?.hostAddress)
        }
    }

    private fun handleBroadcast(intent: Intent) {
        when (intent.action) {
            WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                // The default for a missing extra is the disabled state, so an intent without the
                // extra sets enabled to false.
                val ok = intent.getIntExtra(
                    WifiP2pManager.EXTRA_WIFI_STATE,
                    WifiP2pManager.WIFI_P2P_STATE_DISABLED,
                ) == WifiP2pManager.WIFI_P2P_STATE_ENABLED
                _state.value = _state.value.copy(enabled = ok)
            }

            WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                // On connection changes refresh role, go address and client count.
                val mgr = manager ?: return
                val ch = channel ?: return
                // Both queries are sent at once, and their callbacks may run in either order. This
                // is safe only because one writes role and address while the other writes
                // clientCount.
                mgr.requestConnectionInfo(ch) { info ->
                    if (info == null || info.groupOwnerAddress == null) {
                        _state.value =
                            _state.value.copy(
                                role = WifiDirectRole.UNDETERMINED,
                                groupOwnerAddress = null,
                            )
                        return@requestConnectionInfo
                    }
                    _state.value =
                        _state.value.copy(
                            role = if (info.isGroupOwner) WifiDirectRole.GROUP_OWNER
                                   else WifiDirectRole.CLIENT,
                            groupOwnerAddress = info.groupOwnerAddress.hostAddress,
                        )
                }
                mgr.requestGroupInfo(ch) { group ->
                    val count = group?.clientList?.size ?: 0
                    _state.value = _state.value.copy(clientCount = count)
                }
            }

            WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION,
            WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION,
            -> {
                // No state to update.
            }
        }
    }
}
