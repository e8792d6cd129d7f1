package chat.hoppr.android.features.topology

/** Layout-space coordinates of a peer. */
data class NodeLayout(val peerId: String, val x: Double, val y: Double)
