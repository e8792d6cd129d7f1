/*
 * Exercises the Wi-Fi Direct stack under Robolectric. It covers WifiDirectManager following p2p
 * broadcasts and group calls, discovery with DNS-SD lookup and retry back-off, and the TXT record
 * advertiser. It also checks owner election and one-operation-at-a-time coordination, the framer,
 * permissions, and a full transport exchanging frames over real loopback sockets. The P2pRadio
 * shadow stands in for the p2p manager. It records each call in order, can fail named calls a set
 * number of times, and holds the DNS-SD listener and local services for inspection. Broadcasts and
 * callbacks run on the main looper, so the tests idle it after each step that should take effect.
 */
package chat.hoppr.android.wifidirect

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import p2pradio.P2pRadio
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [P2pRadio::class])
class WifiDirectTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use takes the shadow of the current main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * P2pRadio keeps recorded calls, pending failures and listeners in shared state, cleared
     * before every test so none carries over.
     */
    @Before fun radio() = P2pRadio.clear()

    private fun device(address: String) = WifiP2pDevice().apply { deviceAddress = address; deviceName = "phone $address" }

    private fun startedManager() = WifiDirectManager(app).also { it.start() }

    /**
     * Fakes a formed group: it sets the shadow's connection and group info, broadcasts
     * CONNECTION_CHANGED and idles the looper, so the manager has read them back before the caller
     * asserts. The owner address is loopback, which lets the transport test reach the owner on
     * this machine.
     */
    private fun connectionChanged(manager: WifiDirectManager, owner: Boolean, clients: Int) {
        val radio = shadowOf(manager.manager!!)
        radio.setConnectionInfo(manager.channel!!, WifiP2pInfo().apply {
            groupFormed = true
            isGroupOwner = owner
            groupOwnerAddress = InetAddress.getLoopbackAddress()
        })
        radio.setGroupInfo(manager.channel!!, WifiP2pGroup().apply {
            // addClient is not public on WifiP2pGroup, so it is called by reflection; the
            // single-digit suffix gives distinct addresses for up to ten clients.
            repeat(clients) { ReflectionHelpers.callInstanceMethod<Any>(this, "addClient", ReflectionHelpers.ClassParameter.from(WifiP2pDevice::class.java, device("02:00:00:00:00:0$it"))) }
        })
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
        looper.idle()
    }

    @Test fun managerFollowsBroadcastsAndGroupCalls() {
        val manager = startedManager()
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED))
        looper.idle()
        assertTrue(manager.state.value.enabled)
        connectionChanged(manager, owner = true, clients = 2)
        assertEquals(WifiDirectState(true, WifiDirectRole.GROUP_OWNER, "127.0.0.1", 2), manager.state.value)

        val results = mutableListOf<Boolean>()
        manager.createGroup { results += it }
        looper.idle()
        // The next p2p action fails with BUSY, whose reason code is 2, so only the second
        // createGroup reports false.
        shadowOf(manager.manager!!).setNextActionFailure(WifiP2pManager.BUSY)
        manager.createGroup { results += it }
        manager.removeGroup { results += it }
        looper.idle()
        assertEquals(listOf(true, false, true), results)
        // removeGroup resets role, owner address and client count, but the failure text from the
        // earlier createGroup stays.
        assertEquals(WifiDirectState(true, WifiDirectRole.UNDETERMINED, null, 0, "createGroup failed: 2"), manager.state.value)
        manager.stop()
        // After stop, createGroup reports false at once, without any looper idle.
        manager.createGroup { results += it }
        assertEquals(false, results.last())
    }

    @Test fun discoveryPublishesPeersFlagsHopprAndBacksOff() {
        val manager = startedManager()
        val discovery = WifiDirectDiscovery(app, manager)
        // The first four addServiceRequest calls fail, forcing four retry waits before a cycle
        // succeeds.
        P2pRadio.failures["addServiceRequest"] = 4
        discovery.start()
        // Failed cycles are retried after 5 s, 10 s, 20 s and 30 s.
        for (wait in listOf(5_000L, 10_000L, 20_000L, 30_000L)) {
            looper.idle()
            val attempts = P2pRadio.calls.count { it == "addServiceRequest" }
            // Just short of each wait no new attempt may appear; the last millisecond releases the
            // retry, which is counted after the next idle, so each delay is pinned exactly.
            looper.idleFor(Duration.ofMillis(wait - 1))
            assertEquals(attempts, P2pRadio.calls.count { it == "addServiceRequest" })
            looper.idleFor(Duration.ofMillis(1))
        }
        looper.idle()
        // A successful cycle adds the service request, then discovers services, then peers, in
        // that order.
        assertEquals(listOf("addServiceRequest", "discoverServices", "discoverPeers"), P2pRadio.calls.takeLast(3))

        discovery.onPeersChanged(listOf(device("aa:01"), device("aa:02")))
        // Only a _hoppr._tcp service flags its device; the printer service on aa:01 leaves that
        // peer unflagged.
        P2pRadio.dnsSdListener!!.onDnsSdServiceAvailable("hoppr", "_hoppr._tcp.local.", device("aa:02"))
        P2pRadio.dnsSdListener!!.onDnsSdServiceAvailable("printer", "_ipp._tcp.local.", device("aa:01"))
        assertEquals(listOf(false, true), discovery.peers.value.map { it.isHopprService })
        // A new peer list drops aa:01, keeps the flag already seen for aa:02 and adds aa:03
        // unflagged, in the order given.
        discovery.onPeersChanged(listOf(device("aa:02"), device("aa:03")))
        assertEquals(listOf("aa:02" to true, "aa:03" to false), discovery.peers.value.map { it.deviceAddress to it.isHopprService })
        discovery.stop()

        // Started before p2p is up: a later cycle installs the response listener.
        P2pRadio.clear()
        val late = WifiDirectManager(app)
        val lateDiscovery = WifiDirectDiscovery(app, late).also { it.start() }
        late.start()
        // Five seconds is the first retry wait, so by then a cycle has run against the started
        // manager.
        looper.idleFor(Duration.ofSeconds(5))
        lateDiscovery.onPeersChanged(listOf(device("aa:04")))
        P2pRadio.dnsSdListener!!.onDnsSdServiceAvailable("hoppr", "_hoppr._tcp.local.", device("aa:04"))
        assertTrue(lateDiscovery.peers.value.single().isHopprService)
        lateDiscovery.stop()
    }

    @Test fun advertiserRegistersTheTxtRecordAndReRegistersOnChange() {
        val manager = startedManager()
        val advertiser = WifiDirectServiceAdvertiser(app, manager)
        // Set before start, so the first registration already carries it; an empty variant is
        // advertised as hoppr.
        advertiser.setTxtRecord("abcd", "")
        advertiser.start()
        // Reads the TXT record back from the shadow's local service through its hidden query list:
        // the last space-separated field of each query is hex, turned pair by pair into characters
        // so the key=value entries can be searched as text.
        fun txt(): String {
            val queries = ReflectionHelpers.callInstanceMethod<List<String>>(P2pRadio.localServices.single(), "getSupplicantQueryList")
            return queries.joinToString { q -> q.split(" ").last().chunked(2).map { it.toInt(16).toChar() }.joinToString("") }
        }
        assertTrue(txt().let { "peer_id=abcd" in it && "proto_variant=hoppr" in it && "port=48484" in it && "v=1" in it })
        advertiser.setTxtRecord("ef01", "bitchat")
        assertTrue(txt().let { "peer_id=ef01" in it && "proto_variant=bitchat" in it })
        // Changing the record while running removes and re-adds the service; setting it before
        // start made no call of its own.
        assertEquals(listOf("addLocalService", "removeLocalService", "addLocalService"), P2pRadio.calls)
        advertiser.stop()
        assertTrue(P2pRadio.localServices.isEmpty())
    }

    @Test fun coordinatorElectsAndAllowsOneOperationAtATime() {
        val manager = startedManager()
        val coordinator = WifiDirectGroupCoordinator(manager, WifiDirectDiscovery(app, manager))
        val peers = listOf(DiscoveredPeer("bb:02", null, 0, true), DiscoveredPeer("", null, 0, true))
        // With its own address aa:09 this device wins over bb:02 and becomes owner; as cc:01 it
        // loses to bb:02. The peer with an empty address is never chosen.
        assertEquals("aa:09", coordinator.electGroupOwner(peers, "aa:09"))
        assertTrue(coordinator.isGroupOwner)
        assertEquals("bb:02", coordinator.electGroupOwner(peers, "cc:01"))
        assertFalse(coordinator.isGroupOwner)

        val results = mutableListOf<Boolean>()
        connectionChanged(manager, owner = true, clients = 1)
        // Issued with no idle between them, the three requests overlap and only one of them
        // succeeds.
        coordinator.connectTo(peers[0]) { results += it }
        coordinator.connectTo(peers[0]) { results += it }
        coordinator.host { results += it }
        looper.idle()
        assertEquals(listOf(false, false, true), results)
        // Owner negotiation made this device the owner.
        assertTrue(coordinator.isGroupOwner)
        coordinator.shutdown()
        looper.idle()
        // After shutdown, the next host fails with ERROR and leaves the device not owner; a second
        // host then succeeds, so a failed operation does not keep the coordinator busy.
        shadowOf(manager.manager!!).setNextActionFailure(WifiP2pManager.ERROR)
        coordinator.host { results += it }
        looper.idle()
        assertFalse(coordinator.isGroupOwner)
        coordinator.host { results += it }
        looper.idle()
        assertTrue(coordinator.isGroupOwner)
        assertEquals(listOf(false, false, true, false, true), results)
    }

    @Test fun framerRoundTripsAndRejectsBadHeaders() {
        // readFrame expects a magic int, then a length int, then that many bytes, the layout
        // header() below builds by hand.
        val out = ByteArrayOutputStream()
        WifiDirectFramer.writeFrame(DataOutputStream(out), "hello".toByteArray())
        WifiDirectFramer.writeFrame(DataOutputStream(out), ByteArray(0))
        val input = DataInputStream(ByteArrayInputStream(out.toByteArray()))
        assertArrayEquals("hello".toByteArray(), WifiDirectFramer.readFrame(input))
        // An empty payload round-trips as an empty array, not null; null marks the end of the
        // stream.
        assertArrayEquals(ByteArray(0), WifiDirectFramer.readFrame(input))
        assertNull(WifiDirectFramer.readFrame(input))

        fun header(magic: Int, length: Int) = DataInputStream(ByteArrayInputStream(
            ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(magic); writeInt(length) } }.toByteArray()))
        // Null for a wrong magic, for a length over MAX_FRAME, and for a length of 4 with no
        // payload bytes after it.
        assertNull(WifiDirectFramer.readFrame(header(0x12345678, 1)))
        assertNull(WifiDirectFramer.readFrame(header(WifiDirectFramer.MAGIC, WifiDirectFramer.MAX_FRAME + 1)))
        assertNull(WifiDirectFramer.readFrame(header(WifiDirectFramer.MAGIC, 4)))
    }

    @Test fun permissionsAndRationale() {
        assertEquals(listOf(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.NEARBY_WIFI_DEVICES), WifiDirectPermissions.REQUIRED.toList())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE)
        // missing keeps REQUIRED's order and drops the granted permission.
        assertEquals(listOf(Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.NEARBY_WIFI_DEVICES), WifiDirectPermissions.missing(app))
        assertFalse(WifiDirectPermissions.allGranted(app))
        shadowOf(app).grantPermissions(*WifiDirectPermissions.REQUIRED)
        assertTrue(WifiDirectPermissions.allGranted(app))
        val texts = (WifiDirectPermissions.REQUIRED.toList() + Manifest.permission.ACCESS_FINE_LOCATION + "other").map(WifiDirectPermissions::rationale)
        // Five inputs, five distinct texts: the three required permissions, fine location and an
        // unknown name each get their own rationale.
        assertEquals(5, texts.toSet().size)
        assertTrue(texts[2].contains("without needing your location"))
    }

    private fun transport(manager: WifiDirectManager) =
        WifiDirectTransport(manager, WifiDirectDiscovery(app, manager), WifiDirectServiceAdvertiser(app, manager), WifiDirectGroupCoordinator(manager, WifiDirectDiscovery(app, manager)))

    @Test fun clientSendsFramesToTheGroupOwnerOverLoopbackAndReconnects() = runBlocking {
        // Both sides run a server on the Wi-Fi Direct port and the owner's must hold it, so the client
        // starts once the owner listens (read from the kernel's socket table, which takes no port).
        fun listening() = listOf("/proc/net/tcp", "/proc/net/tcp6").map(::File).filter { it.exists() }.any { table ->
            table.readLines().drop(1).map { it.trim().split(Regex("\\s+")) }
                .any { it[1].endsWith(":%04X".format(WifiDirectIdentifiers.LISTEN_PORT)) && it[3] == "0A" }
        }
        fun startOwner(owner: WifiDirectTransport) = owner.also {
            it.start()
            // Bounded, so an owner that does not listen fails the sends below instead of hanging.
            repeat(1_500) { if (!listening()) Thread.sleep(10) }
        }
        val owner = startOwner(transport(WifiDirectManager(app)))
        val clientManager = WifiDirectManager(app)
        val client = transport(clientManager).also { it.start() }
        connectionChanged(clientManager, owner = false, clients = 0)
        assertEquals("127.0.0.1", clientManager.state.value.groupOwnerAddress)

        suspend fun receiveOn(t: WifiDirectTransport, payload: ByteArray): Pair<String, ByteArray> {
            val got = CompletableDeferred<Pair<String, ByteArray>>()
            // Subscribed before the send: frames that arrive with no collector are dropped.
            val job = GlobalScope.launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) { t.incoming().collect { got.complete(it) } }
            // The client always sends to the owner and only the collecting side varies; each wait
            // is capped at 15 s.
            assertEquals("sent", true, withTimeoutOrNull(15_000) { client.send("owner", payload) })
            return checkNotNull(withTimeoutOrNull(15_000) { got.await() }) { "the owner received nothing" }.also { job.cancel() }
        }
        val first = receiveOn(owner, "hi owner".toByteArray())
        // The owner names the sender by its address, here loopback.
        assertEquals("127.0.0.1", first.first)
        assertArrayEquals("hi owner".toByteArray(), first.second)

        // The owner stops and starts again: the client's reader drops the dead link and the next
        // send opens a new one.
        owner.stop()
        // The closed server socket can linger while its accept call unwinds.
        while (listening()) Thread.sleep(10)
        startOwner(owner)
        Thread.sleep(300)
        assertArrayEquals("again".toByteArray(), receiveOn(owner, "again".toByteArray()).second)

        // A second link from the same address replaces the first; the first one ending keeps it.
        Socket("127.0.0.1", WifiDirectIdentifiers.LISTEN_PORT).use { second ->
            Thread.sleep(300)
            client.stop()
            Thread.sleep(300)
            assertTrue(owner.send("127.0.0.1", "back".toByteArray()))
            assertArrayEquals("back".toByteArray(), WifiDirectFramer.readFrame(DataInputStream(second.getInputStream())))
        }
        owner.stop()
    }
}
