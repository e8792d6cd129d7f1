/*
 * Simulates a changing mesh: it builds a self node plus eight random peers from a seeded
 * generator. It links direct peers to self, and each two-hop peer to a random direct peer. A
 * background coroutine then jitters peer RSSI every 1.5 seconds, recomputes edge weights and
 * notifies listeners. Readers get whole volatile lists, replaced on each tick.
 */
package chat.hoppr.android.features.topology

import chat.hoppr.android.protocol.HopprProtocolVariant
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.random.Random

class MockTopologySnapshotProvider(val seed: Int = 42) : TopologySnapshotProvider {
    private val rng = Random(seed)
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile private var _nodes: List<TopologyNode> = seedNodes()
    /**
     * Must stay below _nodes, because property initialisers run top to bottom and seedEdges reads
     * it.
     */
    @Volatile private var _edges: List<TopologyEdge> = seedEdges(_nodes)

    /**
     * Starts at construction, after both lists exist. Listeners are copied first, and each call is
     * wrapped so one throwing listener cannot end the loop.
     */
    private var tickJob: Job? = scope.launch {
        while (true) {
            delay(1_500L)
            randomWalk()
            val snapshot = listeners.toList()
            for (listener in snapshot) runCatching { listener() }
        }
    }

    override val nodes: List<TopologyNode> get() = _nodes
    override val edges: List<TopologyEdge> get() = _edges

    override fun observe(onChange: () -> Unit): AutoCloseable {
        listeners.add(onChange)
        // Removes the first matching occurrence, so a lambda registered twice needs two closes.
        return AutoCloseable { listeners.remove(onChange) }
    }

    /**
     * Nothing restarts the loop; afterwards, nodes and edges keep their last values.
     */
    fun shutdown() {
        tickJob?.cancel()
        tickJob = null
    }

    private fun seedNodes(): List<TopologyNode> {
        val self = TopologyNode("self", "me", HopprProtocolVariant.HOPPR, rssi = 0,
            lastSeen = System.currentTimeMillis(), hops = 0)
        val others = (1..8).map { i ->
            TopologyNode(
                variant = if (rng.nextFloat() < 0.65f) HopprProtocolVariant.HOPPR else HopprProtocolVariant.BITCHAT,
                peerId = "peer%02d".format(i),
                nickname = if (rng.nextFloat() < 0.5f) "peer-$i" else null,
                rssi = -40 - rng.nextInt(50),
                lastSeen = System.currentTimeMillis(),
                hops = if (rng.nextFloat() < 0.75f) 1 else 2,
            )
        }
        return listOf(self) + others
    }

    private fun seedEdges(ns: List<TopologyNode>): List<TopologyEdge> {
        val direct = ns.filter { it.hops == 1 }
            .map { TopologyEdge("self", it.peerId, TopologyEdge.weightFromRssi(it.rssi)) }
        val multihop = ns.filter { it.hops >= 2 }.mapNotNull { hidden ->
            val neighbours = ns.filter { it.hops == 1 }
            // With no hops == 1 peer, two-hop peers get no edge.
            if (neighbours.isEmpty()) null
            else {
                val n = neighbours[rng.nextInt(neighbours.size)]
                TopologyEdge(n.peerId, hidden.peerId, TopologyEdge.weightFromRssi(hidden.rssi))
            }
        }
        return direct + multihop
    }

    private fun randomWalk() {
        // Self is untouched; a peer's RSSI shifts by -5..+5 and is clamped, e.g. -93 - 5 = -98
        // becomes -95.
        _nodes = _nodes.map { n ->
            if (n.isSelf) n else n.copy(
                rssi = (n.rssi + rng.nextInt(-5, 6)).coerceIn(-95, -35),
                lastSeen = System.currentTimeMillis(),
            )
        }
        // Edges take their weight from the target's new RSSI; an edge with an unknown target keeps
        // its weight.
        _edges = _edges.map { e ->
            val target = _nodes.firstOrNull { it.peerId == e.to }
            if (target == null) e
            else e.copy(weight = TopologyEdge.weightFromRssi(target.rssi))
        }
    }
}
