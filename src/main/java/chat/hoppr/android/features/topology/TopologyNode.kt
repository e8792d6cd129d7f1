package chat.hoppr.android.features.topology

import chat.hoppr.android.protocol.HopprProtocolVariant

/** One node in the mesh: a peer seen on a specific protocol. */
data class TopologyNode(
    val peerId: String,
    val nickname: String?,
    val variant: HopprProtocolVariant,
    val rssi: Int,
    val lastSeen: Long,
    val hops: Int,
) {
    /** True for the synthetic local node. */
    val isSelf: Boolean get() = peerId == "self"
}
