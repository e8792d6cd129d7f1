/*
 * Listens for TCP clients on a fixed port on all interfaces and hands each accepted socket to
 * onClientConnected. If the handler throws, that client socket is closed. When binding or
 * accepting fails, the loop waits 2 s and binds again until stop clears the running flag. stop
 * then closes the server socket to end a blocked accept and cancels the job. compare-and-set on
 * running makes repeated start or stop calls no-ops.
 */
package chat.hoppr.android.wifidirect

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class WifiDirectSocketServer(
    private val scope: CoroutineScope,
    private val onClientConnected: (Socket) -> Unit,
) {
    companion object {
        const val PORT = WifiDirectIdentifiers.LISTEN_PORT
        private const val BACKLOG = 16
        private const val RESTART_BACKOFF_MS = 2_000L
    }

    private val running = AtomicBoolean(false)
    private var serverJob: Job? = null

    private var serverSocket: ServerSocket? = null

    fun start() {
        if (!running.compareAndSet(false, true)) return

        serverJob = scope.launch(Dispatchers.IO) {
            while (isActive && running.get()) {
                try {
                    val socket = ServerSocket(PORT, BACKLOG, InetAddress.getByName("0.0.0.0"))
                    serverSocket = socket
                    while (isActive && running.get()) {
                        val client = socket.accept()
                        try {
                            // Runs inline on the accept loop, so a slow handler delays the next
                            // accept.
                            onClientConnected(client)
                        } catch (_: Throwable) {
                            runCatching { client.close() }
                        }
                    }
                } catch (_: Throwable) {
                    // Rebind after a pause unless the server was stopped
                    if (!running.get()) break
                    // For example, if the port is still busy, wait 2 s and let the outer loop bind
                    // again.
                    delay(RESTART_BACKOFF_MS)
                } finally {
                    // Closes each bound socket before the next bind attempt or loop exit.
                    closeServerSocket()
                }
            }
        }
    }

    fun stop() {
        if (!running.compareAndSet(true, false)) return
        // Closing first makes a blocked accept throw, since cancelling the job does not interrupt
        // it.
        closeServerSocket()
        serverJob?.cancel()
        serverJob = null
    }

    fun isRunning(): Boolean = running.get()

    private fun closeServerSocket() {
        runCatching { serverSocket?.close() }
        serverSocket = null
    }
}
