/*
 * Models a peer link whose weight must lie in 0..1, with RSSI mapped linearly onto that range.
 */
package chat.hoppr.android.features.topology

/** Link between two peers. [weight] in 0..1; 1 = best signal. */
data class TopologyEdge(
    val from: String,
    val to: String,
    val weight: Double,
) {
    init {
        require(weight in 0.0..1.0) { "edge weight must be in 0..1, got $weight" }
    }

    companion object {
        fun weightFromRssi(rssi: Int): Double {
            val clamped = rssi.coerceIn(-100, -30)
            // -100 gives 0 and -30 gives 1, e.g. -65 gives 35/70 = 0.5.
            return (clamped + 100).toDouble() / 70.0
        }
    }
}
