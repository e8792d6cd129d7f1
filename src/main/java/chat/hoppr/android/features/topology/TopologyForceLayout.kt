package chat.hoppr.android.features.topology

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Single-step force-directed layout: repulsion + spring + a gentle
 * centering pull + damping.
 *
 * Positions are 0..1 normalized coordinates; [step] returns new positions
 * one bounded step from the previous ones. Self is anchored dead-center
 * (0.5, 0.5) every step.
 */
class TopologyForceLayout(
    /** Repulsion strength between nodes. */
    private val kRepulse: Double = 0.0025,
    /** Spring stiffness pulling each edge toward [restLength]. */
    private val kSpring: Double = 0.05,
    /** Target edge length in normalized units. */
    private val restLength: Double = 0.22,
    /** Weak pull toward canvas center so a star layout doesn't drift to an edge. */
    private val kCenter: Double = 0.015,
    /** Scale applied to the summed force to get the per-step move. */
    private val damping: Double = 0.85,
    /** Cap on per-step displacement so one tick never teleports a node. */
    private val maxStep: Double = 0.06,
    private val rng: Random = Random(1337),
) {
    private data class V(var x: Double, var y: Double)

    /**
     * Run one bounded integration step.
     *
     * @param nodes current node set (self included).
     * @param edges current edge set.
     * @param previous positions from the last step (to warm-start); nodes
     *   without an entry are seeded.
     * @return new 0..1 positions keyed by peerId.
     */
    suspend fun step(
        nodes: List<TopologyNode>,
        edges: List<TopologyEdge>,
        previous: Map<String, NodeLayout>,
    ): Map<String, NodeLayout> {
        /**
         * Returns before any rng draw, so an empty call leaves the random sequence untouched.
         */
        if (nodes.isEmpty()) return emptyMap()

        // Seed positions: reuse previous when present, otherwise a small
        // jittered ring around center so no two nodes start coincident
        // (coincident nodes produce a singular repulsion term).
        val pos = LinkedHashMap<String, V>(nodes.size)
        for (n in nodes) {
            val prev = previous[n.peerId]
            pos[n.peerId] = when {
                prev != null -> V(prev.x, prev.y)
                n.isSelf -> V(0.5, 0.5)
                else -> {
                    // Unseen nodes land on a ring of radius 0.08 to 0.13 around center. The seeded
                    // rng gives the same placements for the same call sequence on one instance.
                    val angle = rng.nextDouble() * 2 * Math.PI
                    val radius = 0.08 + rng.nextDouble() * 0.05
                    V(0.5 + radius * cos(angle), 0.5 + radius * sin(angle))
                }
            }
        }
        val force = LinkedHashMap<String, V>(nodes.size)
        for (n in nodes) force[n.peerId] = V(0.0, 0.0)

        val ids = nodes.map { it.peerId }

        // Pairwise repulsion.
        for (i in ids.indices) {
            val a = pos[ids[i]] ?: continue
            val fa = force[ids[i]] ?: continue
            for (j in i + 1 until ids.size) {
                val b = pos[ids[j]] ?: continue
                val fb = force[ids[j]] ?: continue
                var dx = a.x - b.x
                var dy = a.y - b.y
                var dist2 = dx * dx + dy * dy
                if (dist2 < 1e-6) {
                    // Coincident: small random jitter so it can separate.
                    dx = (rng.nextDouble() - 0.5) * 0.001
                    dy = (rng.nextDouble() - 0.5) * 0.001
                    // Each jitter component lies within ±0.0005, and the added 1e-6 keeps dist2 at
                    // least 1e-6. That bounds mag at 2500, and the step cap then limits the move.
                    dist2 = dx * dx + dy * dy + 1e-6
                }
                val dist = sqrt(dist2)
                // Inverse-square push along the a-to-b line, applied equal and opposite to both
                // nodes. At distance 0.1, dist2 is 0.01, so mag is 0.25 before damping and the
                // step cap.
                val mag = kRepulse / dist2
                val ux = dx / dist
                val uy = dy / dist
                fa.x += ux * mag; fa.y += uy * mag
                fb.x -= ux * mag; fb.y -= uy * mag
            }
        }

        // Edge springs toward restLength; heavier edges are shorter and stiffer.
        for (e in edges) {
            // Edges naming a peerId absent from nodes add no force.
            val a = pos[e.from] ?: continue
            val b = pos[e.to] ?: continue
            val fa = force[e.from] ?: continue
            val fb = force[e.to] ?: continue
            val dx = b.x - a.x
            val dy = b.y - a.y
            // The floor keeps the unit-vector division finite when both endpoints sit at the same
            // point.
            val dist = hypot(dx, dy).coerceAtLeast(1e-4)
            // For weight 0, the target length is 0.22 and the stiffness factor 0.5. For weight
            // 1.0, it is 0.11 and 1.5.
            val desired = restLength * (1.0 - 0.5 * e.weight)
            // Positive stretch moves a toward b and b toward a. Negative stretch pushes them
            // apart.
            val stretch = dist - desired
            val mag = kSpring * stretch * (0.5 + e.weight)
            val ux = dx / dist
            val uy = dy / dist
            fa.x += ux * mag; fa.y += uy * mag
            fb.x -= ux * mag; fb.y -= uy * mag
        }

        // Weak centering pull so the mesh doesn't slide off-canvas.
        for (n in nodes) {
            val p = pos[n.peerId] ?: continue
            val f = force[n.peerId] ?: continue
            f.x += (0.5 - p.x) * kCenter
            f.y += (0.5 - p.y) * kCenter
        }

        // Integrate one damped, step-capped move. Self is pinned.
        val result = LinkedHashMap<String, NodeLayout>(nodes.size)
        for (n in nodes) {
            // Self still repels and pulls the other nodes, but its own force is ignored and it
            // stays at the center.
            if (n.isSelf) {
                result[n.peerId] = NodeLayout(n.peerId, 0.5, 0.5)
                continue
            }
            val p = pos[n.peerId] ?: continue
            val f = force[n.peerId] ?: continue
            var mx = f.x * damping
            var my = f.y * damping
            val mag = hypot(mx, my)
            // The direction is kept and the length clipped. A force of (0.1, 0) damps to 0.085,
            // which is then cut to 0.06.
            if (mag > maxStep) {
                mx = mx / mag * maxStep
                my = my / mag * maxStep
            }
            // Keep inside the canvas with a small margin.
            val nx = (p.x + mx).coerceIn(0.02, 0.98)
            val ny = (p.y + my).coerceIn(0.02, 0.98)
            result[n.peerId] = NodeLayout(n.peerId, nx, ny)
        }
        return result
    }
}
