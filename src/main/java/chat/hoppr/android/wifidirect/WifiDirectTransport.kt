package chat.hoppr.android.wifidirect

import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Top-level Wi-Fi Direct orchestrator. Owns the manager / discovery / server /
 * client / advertiser instances and multiplexes inter-peer frame I/O.
 *
 * Exposes:
 *   - [send] — pick or open a socket to a peer and write a frame.
 *   - [incoming] — Flow of (peerId, frame) tuples from any socket.
 *   - [availablePeers] — currently-discovered peer ids.
 */
class WifiDirectTransport(
    private val manager: WifiDirectManager,
    private val discovery: WifiDirectDiscovery,
    private val advertiser: WifiDirectServiceAdvertiser,
    private val coord: WifiDirectGroupCoordinator,
) {
    private val tag = "WifiDirectTransport"
    private val io = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val server = WifiDirectSocketServer(io) { sock -> onClientConnected(sock) }
    private val client = WifiDirectSocketClient(io)

    private class PeerLink(val peerId: String, val socket: Socket) {
        val out = DataOutputStream(socket.getOutputStream())
        val input = DataInputStream(socket.getInputStream())
        fun close() {
            runCatching { socket.close() }
        }
    }

    private val peers = ConcurrentHashMap<String, PeerLink>()
    private val sendMutex = Mutex()

    /**
     * With subscribers, emit suspends the reader once 256 frames are buffered. With none, emitted
     * frames are dropped.
     */
    private val _incoming = MutableSharedFlow<Pair<String, ByteArray>>(extraBufferCapacity = 256)
    private val _peerIds = MutableStateFlow<List<String>>(emptyList())

    @Volatile
    private var started = false

    fun start() {
        if (started) return
        started = true
        manager.start()
        advertiser.start()
        discovery.start()
        server.start()
        io.launch {
            // Blank device addresses are dropped so they never appear as peer ids.
            discovery.peers.collect { list ->
                _peerIds.value = list.map { it.deviceAddress }.filter { it.isNotBlank() }
            }
        }
    }

    fun stop() {
        if (!started) return
        started = false
        discovery.stop()
        advertiser.stop()
        server.stop()
        peers.values.forEach { it.close() }
        peers.clear()
        client.disconnect()
        manager.stop()
        // Cancelling the scope's jobs ends all readers and the discovery collector. The scope
        // itself stays usable, so start() can run them again.
        io.coroutineContext.cancelChildren()
    }

    /** Attempt to send [payload] to [peerAddress]. Lazily opens the link. */
    suspend fun send(peerAddress: String, payload: ByteArray): Boolean {
        if (!started) return false
        // The mutex makes two concurrent first sends to one address open a single link rather than
        // two.
        val link = sendMutex.withLock {
            peers[peerAddress] ?: connectTo(peerAddress)?.also { peers[peerAddress] = it }
        } ?: return false
        return withContext(Dispatchers.IO) {
            try {
                // Several sends can hold the same link at once because sendMutex covers only
                // lookup and open. Locking the link keeps their frames from interleaving on the
                // stream.
                synchronized(link) {
                    WifiDirectFramer.writeFrame(link.out, payload)
                }
                true
            } catch (t: IOException) {
                Log.w(tag, "send to $peerAddress failed: ${t.message}")
                // A failed write closes and forgets the link. The next send to this address
                // reconnects.
                removePeer(peerAddress)
                false
            }
        }
    }

    fun incoming(): Flow<Pair<String, ByteArray>> = _incoming.asSharedFlow()
    fun availablePeers(): StateFlow<List<String>> = _peerIds.asStateFlow()

    private suspend fun connectTo(peerAddress: String): PeerLink? {
        // If WE are the GO, the peer must already have a socket to us via the server.
        // If WE're a client, we connect to groupIp:port.
        if (manager.state.value.role == WifiDirectRole.GROUP_OWNER) return null
        val goAddress = manager.state.value.groupOwnerAddress ?: return null
        val sock = client.connect(goAddress, WifiDirectIdentifiers.LISTEN_PORT) ?: return null
        // The socket goes to the group owner, but the link is stored under the caller's peer
        // address.
        val link = PeerLink(peerAddress, sock)
        startReader(link)
        return link
    }

    private fun onClientConnected(socket: Socket) {
        val remote = socket.inetAddress?.hostAddress ?: "unknown"
        val link = PeerLink(remote, socket)
        // Inbound links are keyed by the remote IP string, not by the discovery device address. A
        // reconnect from the same IP replaces and closes the earlier link.
        peers.put(remote, link)?.close()
        startReader(link)
    }

    private fun startReader(link: PeerLink) {
        io.launch {
            try {
                while (isActive && !link.socket.isClosed) {
                    val frame = WifiDirectFramer.readFrame(link.input) ?: break
                    _incoming.emit(link.peerId to frame)
                }
            } catch (t: Throwable) {
                Log.w(tag, "reader for ${link.peerId} ended: ${t.message}")
            } finally {
                // Every way out of the loop (end of stream, error or cancellation) drops and
                // closes the link, so the next send reopens it. A newer link under the same key
                // stays.
                peers.remove(link.peerId, link)
                link.close()
            }
        }
    }

    private fun removePeer(peerId: String) {
        peers.remove(peerId)?.close()
    }
}
