/*
 * Opens a TCP connection to a group owner address with up to three attempts, pausing 1 s and then
 * 2 s between failed attempts. The connected socket is kept in a volatile field, which isConnected
 * reads and disconnect closes and clears. connect runs on the IO dispatcher and drops any earlier
 * socket before dialing.
 */
package chat.hoppr.android.wifidirect

import android.util.Log
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class WifiDirectSocketClient(private val scope: CoroutineScope) {

    companion object {
        private const val TAG = "WifiDirectSocketClient"
        private const val CONNECT_TIMEOUT_MS = 20_000
        /**
         * Each entry is one attempt, so the size sets the attempt count. Entry i is the pause
         * after attempt i fails, and the last entry is never waited on.
         */
        private val BACKOFF_MS = longArrayOf(1_000L, 2_000L, 5_000L)
    }

    @Volatile private var socket: Socket? = null

    suspend fun connect(groupOwnerAddress: String, port: Int = WifiDirectSocketServer.PORT): Socket? {
        return withContext(Dispatchers.IO) {
            // Clears any previous socket first, so if every attempt fails the field stays null.
            disconnect()

            for (attempt in BACKOFF_MS.indices) {
                val backoffMs = BACKOFF_MS[attempt]
                try {
                    val newSocket = Socket()
                    newSocket.connect(
                        InetSocketAddress(groupOwnerAddress, port),
                        CONNECT_TIMEOUT_MS
                    )
                    // Stored only after connect succeeds, so the field never holds an unconnected
                    // socket.
                    socket = newSocket
                    Log.i(TAG, "Connected to $groupOwnerAddress:$port on attempt ${attempt + 1}")
                    return@withContext newSocket
                } catch (e: ConnectException) {
                    // Only refusals and timeouts are retried; any other exception leaves connect
                    // by propagating.
                    Log.w(TAG, "Connect refused (attempt ${attempt + 1}): ${e.message}")
                } catch (e: SocketTimeoutException) {
                    Log.w(TAG, "Connect timed out (attempt ${attempt + 1}): ${e.message}")
                }

                // No wait after the last attempt
                if (attempt < BACKOFF_MS.size - 1) {
                    delay(backoffMs)
                }
            }

            Log.e(TAG, "Failed to connect to $groupOwnerAddress:$port after ${BACKOFF_MS.size} attempts")
            null
        }
    }

    fun isConnected(): Boolean {
        // Read once into a local because disconnect may null the field from another thread.
        val s = socket ?: return false
        return s.isConnected && !s.isClosed
    }

    fun disconnect() {
        val s = socket ?: return
        // Cleared before close, so the client reads as disconnected even if close throws.
        socket = null
        try {
            s.close()
        } catch (e: Exception) {
            Log.w(TAG, "Error closing socket: ${e.message}")
        }
    }
}
