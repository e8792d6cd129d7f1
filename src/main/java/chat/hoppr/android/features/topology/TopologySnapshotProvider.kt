package chat.hoppr.android.features.topology

/**
 * Source of live presence metadata for the topology map.
 */
interface TopologySnapshotProvider {
    /** Current nodes. May be empty. */
    val nodes: List<TopologyNode>

    /** Current edges. */
    val edges: List<TopologyEdge>

    /** Register a change listener; close the returned handle to unregister. */
    fun observe(onChange: () -> Unit): AutoCloseable
}
