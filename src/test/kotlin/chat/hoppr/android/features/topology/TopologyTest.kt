/*
 * Tests the mesh topology screen and its parts. The map test renders a seeded mock provider and
 * finds the self node from the screen geometry. It taps that node, counts white pixels where the
 * selection label is drawn, and checks that Reset view clears the selection. Another test feeds a
 * fake provider through its observe listeners to update the peer count. The rest check one step of
 * TopologyForceLayout, the RSSI-to-weight mapping, and that the mock graph repeats for the same
 * seed.
 */
package chat.hoppr.android.features.topology

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import chat.hoppr.android.protocol.HopprProtocolVariant
import kotlin.math.hypot
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TopologyTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Builds a node with RSSI -60 and lastSeen 0. Hop count 0 marks the self node in these tests.
     */
    private fun node(id: String, hops: Int = 1) = TopologyNode(id, null, HopprProtocolVariant.HOPPR, -60, 0L, hops)

    /** White pixels where the selection label of the node at [at] is drawn. */
    private fun labelPixels(at: Offset): Int {
        val root = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        var white = 0
        // Scans a box 26 to 80 px right of the node and 8 to 22 px above it, where the label is
        // drawn. It counts pixels whose red, green and blue are all above 240.
        for (x in (at.x + 26).toInt()..(at.x + 80).toInt()) for (y in (at.y - 22).toInt()..(at.y - 8).toInt()) {
            val p = bitmap.getPixel(x, y)
            if ((p shr 16 and 0xFF) > 240 && (p shr 8 and 0xFF) > 240 && (p and 0xFF) > 240) white++
        }
        return white
    }

    @Test fun mapShowsPeersSelectsOnTapAndResets() {
        val provider = MockTopologySnapshotProvider(seed = 42)
        rule.setContent { TopologyScreen(provider) }
        // With the clock under manual control, layout and animation move only when the test
        // advances time.
        rule.mainClock.autoAdvance = false
        rule.mainClock.advanceTimeBy(1_000)
        // Seed 42 gives 8 peers in the header count.
        rule.onNodeWithText("Mesh · 8").assertExists()
        rule.onNodeWithText("Hoppr").assertExists()
        rule.onNodeWithText("public").assertExists()

        // Self is pinned at the canvas centre, below the 64 dp top bar.
        val rootBounds = rule.onRoot().fetchSemanticsNode().boundsInWindow
        val reset = rule.onNodeWithContentDescription("Reset view").fetchSemanticsNode().boundsInWindow
        // The reset button is centred in the 64 dp top bar, so its centre plus 32 dp is the bar's
        // bottom edge. At xxhdpi, density 3, that is 96 px.
        val barBottom = reset.center.y + 32 * rule.density.density
        // Self lies midway between the bar's bottom and the root's bottom, horizontally centred.
        val self = Offset(rootBounds.center.x, (barBottom + rootBounds.bottom) / 2)
        assertEquals(0, labelPixels(self))

        // A 200 ms press spans several layout steps.
        rule.onRoot().performTouchInput { down(self - rootBounds.topLeft) }
        rule.mainClock.advanceTimeBy(200)
        rule.onRoot().performTouchInput { up() }
        // One frame so the selection is drawn before counting pixels.
        rule.mainClock.advanceTimeByFrame()
        // More than 20 white pixels in the box means the label is shown.
        assertTrue(labelPixels(self) > 20)

        rule.onNodeWithContentDescription("Reset view").performClick()
        rule.mainClock.advanceTimeBy(200)
        assertEquals(0, labelPixels(self))
        // Stops the mock provider's background work.
        provider.shutdown()
    }

    @Test fun peerCountFollowsTheProvider() {
        val listeners = mutableListOf<() -> Unit>()
        // A fake provider with mutable nodes. observe registers a listener and returns a closeable
        // that removes it again.
        val mesh = object : TopologySnapshotProvider {
            override var nodes = emptyList<TopologyNode>()
            override val edges = emptyList<TopologyEdge>()
            override fun observe(onChange: () -> Unit): AutoCloseable {
                listeners += onChange
                return AutoCloseable { listeners -= onChange }
            }
        }
        rule.setContent { TopologyScreen(mesh) }
        rule.onNodeWithText("Mesh · 0").assertExists()
        rule.onNodeWithText("No peers in range.").assertExists()
        // Self, with 0 hops, is left out of the count, so two nodes show as "Mesh · 1".
        mesh.nodes = listOf(node("self", 0), node("a"))
        // Listeners are called on the UI thread once idle, as a real provider would report a
        // change.
        rule.runOnIdle { listeners.forEach { it() } }
        rule.onNodeWithText("Mesh · 1").assertExists()
    }

    @Test fun forceLayoutKeepsItsBounds() = runBlocking {
        val layout = TopologyForceLayout()
        val nodes = listOf(node("self", 0), node("a"), node("b"), node("far"))
        val edges = listOf(TopologyEdge("self", "far", 1.0))
        val start = mapOf(
            "a" to NodeLayout("a", 0.3, 0.3), "b" to NodeLayout("b", 0.3, 0.3),
            "far" to NodeLayout("far", 0.97, 0.97), "self" to NodeLayout("self", 0.1, 0.1),
        )
        // A single layout step from a crowded start: a and b overlap, far sits near a corner and
        // self is off centre.
        val next = layout.step(nodes, edges, start)
        // Self is pinned to the centre whatever its start position.
        assertEquals(NodeLayout("self", 0.5, 0.5), next["self"])
        for (id in listOf("a", "b", "far")) {
            val p = next.getValue(id)
            // Other nodes stay within 0.02 to 0.98 and move at most 0.06 per step.
            assertTrue(p.x in 0.02..0.98 && p.y in 0.02..0.98)
            assertTrue(hypot(p.x - start.getValue(id).x, p.y - start.getValue(id).y) <= 0.06 + 1e-9)
        }
        // Nodes that start at the same point are pushed apart.
        assertTrue(next.getValue("a") != next.getValue("b"))
        val before = hypot(0.97 - 0.5, 0.97 - 0.5)
        val after = hypot(next.getValue("far").x - 0.5, next.getValue("far").y - 0.5)
        // The self–far edge pulls far inward from its starting distance of hypot(0.47, 0.47),
        // about 0.665.
        assertTrue(after < before)
        // No nodes gives an empty layout, even with edges present.
        assertTrue(layout.step(emptyList(), edges, next).isEmpty())
    }

    @Test fun edgeWeightAndSeededMockGraph() {
        assertEquals(0.0, TopologyEdge.weightFromRssi(-120), 0.0)
        // The three points fit a linear scale from -120 to -10, with -65 as its midpoint: (-65 +
        // 120) / 110 = 0.5.
        assertEquals(0.5, TopologyEdge.weightFromRssi(-65), 1e-9)
        assertEquals(1.0, TopologyEdge.weightFromRssi(-10), 0.0)
        val a = MockTopologySnapshotProvider(seed = 7)
        val b = MockTopologySnapshotProvider(seed = 7)
        // The same seed gives the same nodes and edges. lastSeen is zeroed first because it
        // depends on when each provider was built.
        assertEquals(a.nodes.map { it.copy(lastSeen = 0) }, b.nodes.map { it.copy(lastSeen = 0) })
        assertEquals(a.edges, b.edges)
        assertTrue(a.nodes.any { it.nickname?.startsWith("peer-") == true })
        a.shutdown()
        b.shutdown()
    }
}
