/*
 * Draws a live, zoomable map of mesh nodes and the links between them, and lets the user tap a
 * node to see its details. The provider pushes change notifications that bump a version counter,
 * and that counter restarts a loop. The loop polls nodes and edges every 50 ms and advances a
 * force layout from the previous positions. Drawing and tap hit-testing map the same normalised
 * layout coordinates to screen space using shared zoom and pan state. A tap stores the nearest
 * node id, and the canvas then draws a label for it.
 */
package chat.hoppr.android.features.topology

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import chat.hoppr.android.protocol.HopprProtocolVariant
import kotlinx.coroutines.delay
import kotlin.math.hypot

@Composable
fun TopologyCanvas(
    provider: TopologySnapshotProvider,
    modifier: Modifier = Modifier,
) {
    // The counter is only read as a key of the LaunchedEffect below, so each provider notification
    // cancels and restarts the polling loop.
    var version by remember { mutableStateOf(0) }
    // Keyed on the provider, so a new provider gets a fresh subscription, and disposal closes the
    // handle so callbacks stop bumping the counter.
    DisposableEffect(provider) {
        val h = provider.observe { version++ }
        onDispose { h.close() }
    }

    // Remembered without a key, so the same engine instance outlives provider and version changes.
    val layoutEngine = remember { TopologyForceLayout() }
    var layout by remember { mutableStateOf(mapOf<String, NodeLayout>()) }
    var nodes by remember { mutableStateOf(emptyList<TopologyNode>()) }
    var edges by remember { mutableStateOf(emptyList<TopologyEdge>()) }

    // Runs until cancelled; delay is the suspension point where a restart or leaving composition
    // stops it, giving about 20 layout steps per second.
    LaunchedEffect(provider, version) {
        while (true) {
            val n = provider.nodes
            val e = provider.edges
            nodes = n
            edges = e
            // Passing the previous layout back in lets each step continue from existing positions
            // instead of starting over.
            layout = layoutEngine.step(n, e, layout)
            delay(50)
        }
    }

    // Zoom, pan and selection are shared by the gesture handler, the drawing code and hitTest.
    var scale by remember { mutableStateOf(1f) }
    var panX by remember { mutableStateOf(0f) }
    var panY by remember { mutableStateOf(0f) }
    var selectedPeerId by remember { mutableStateOf<String?>(null) }
    // Zoom is clamped to 0.5..3, so scale 2.8 with a pinch of 1.2 gives 3.36, which becomes 3; pan
    // accumulates in screen pixels without a limit.
    val transformState = rememberTransformableState { zoomChange, panChange, _ ->
        scale = (scale * zoomChange).coerceIn(0.5f, 3f)
        panX += panChange.x
        panY += panChange.y
    }

    Box(
        modifier = modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // Empty / single-self states show instead of the canvas.
        if (nodes.isEmpty() || (nodes.size == 1 && nodes.first().isSelf)) {
            Text(
                "No peers in range.",
                modifier = Modifier.align(Alignment.Center),
                color = Color(0xFFAAAAAA),
                textAlign = TextAlign.Center,
            )
            // Leaves the Box content early, so neither the canvas nor its tap detector is composed
            // while there is nothing to show.
            return@Box
        }

        // Cap visible nodes at 60; the rest collapse into a "+N more"
        // badge in the upper-right. Self is always kept, then the
        // strongest signals.
        val displayNodes: List<TopologyNode>
        val hiddenCount: Int
        // Example: 75 nodes including self gives 74 others, of which 59 are kept, so 60 nodes are
        // drawn and hiddenCount is 15.
        if (nodes.size > 60) {
            val self = nodes.firstOrNull { it.isSelf }
            val others = nodes.filter { !it.isSelf }
                .sortedByDescending { it.rssi }  // strongest signal first
            val visible = others.take(59)
            displayNodes = listOfNotNull(self) + visible
            hiddenCount = others.size - visible.size
        } else {
            displayNodes = nodes
            // A zero count suppresses the badge.
            hiddenCount = 0
        }

        // Taps read the current nodes and layout, so the 50 ms layout steps do not restart the
        // tap detector and cancel a tap in progress.
        val tapNodes by rememberUpdatedState(displayNodes)
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .transformable(state = transformState)
                .pointerInput(Unit) {
                    // The pointerInput key is Unit, so the detector never restarts; scale, pan and
                    // layout are state reads made at tap time and always see current values.
                    detectTapGestures { tap ->
                        selectedPeerId = hitTest(
                            tap = tap,
                            canvasSize = size.toComposeSize(),
                            scale = scale,
                            panX = panX,
                            panY = panY,
                            nodes = tapNodes,
                            layout = layout,
                        )
                    }
                },
        ) {
            val w = size.width
            val h = size.height
            val cx = w / 2f
            val cy = h / 2f

            // Maps normalised layout coordinates to screen space, applying zoom around the centre and pan.
            fun project(x: Double, y: Double): Offset {
                val px = (w * x).toFloat()
                val py = (h * y).toFloat()
                val sx = (px - cx) * scale + cx + panX
                val sy = (py - cy) * scale + cy + panY
                return Offset(sx, sy)
            }

            // 1. Edges (under nodes).
            for (e in edges) {
                // Edges are not filtered against displayNodes, so an edge can lead to a node
                // hidden by the cap; only endpoints lacking a layout entry are skipped.
                val a = layout[e.from] ?: continue
                val b = layout[e.to] ?: continue
                val pa = project(a.x, a.y)
                val pb = project(b.x, b.y)
                // Weight 0 gives alpha 0.25 and width 1×scale, while weight 1 gives alpha 1 and
                // width 4×scale; only alpha is clamped.
                val alpha = (e.weight.toFloat() * 0.75f + 0.25f).coerceIn(0f, 1f)
                val thickness = (e.weight.toFloat() * 3f + 1f) * scale
                drawLine(
                    color = Color(0xFF9DE0FF).copy(alpha = alpha),
                    start = pa,
                    end = pb,
                    strokeWidth = thickness,
                )
            }

            // 2. Nodes.
            val baseRadius = 10f
            for (n in displayNodes) {
                val p = layout[n.peerId] ?: continue
                val pos = project(p.x, p.y)
                // Self is drawn at radius 20 and every other node at 10, both multiplied by scale.
                val radius = (if (n.isSelf) baseRadius * 2f else baseRadius) * scale
                // The when has no else branch, so a new protocol variant must get a colour here
                // before this compiles.
                val color = when (n.variant) {
                    HopprProtocolVariant.HOPPR -> Color.White
                    HopprProtocolVariant.BITCHAT -> Color(0xFF888888)
                }
                drawCircle(color = color, radius = radius, center = pos)
                if (n.isSelf) {
                    // Self halo.
                    drawCircle(
                        color = Color.White,
                        radius = radius + 4f * scale,
                        center = pos,
                        style = Stroke(width = 2f * scale),
                    )
                }
            }

            // 3. "+N more" badge.
            if (hiddenCount > 0) {
                // The badge position goes through project, so it moves with zoom and pan instead
                // of staying fixed to the screen corner.
                val badgeAt = project(0.92, 0.08)
                drawCircle(
                    color = Color(0xFF333333),
                    radius = 22f * scale,
                    center = badgeAt,
                )
                // Text is drawn through the platform canvas with an Android Paint; Align.CENTER
                // centres it on the badge, and the 5×scale offset lowers the baseline toward the
                // circle's middle.
                drawContext.canvas.nativeCanvas.apply {
                    val paint = android.graphics.Paint().apply {
                        color = android.graphics.Color.WHITE
                        textSize = 14f * scale
                        textAlign = android.graphics.Paint.Align.CENTER
                        isAntiAlias = true
                    }
                    drawText("+ $hiddenCount more", badgeAt.x, badgeAt.y + 5f * scale, paint)
                }
            }

            // 4. Selection label overlay.
            selectedPeerId?.let { selId ->
                val sel = displayNodes.firstOrNull { it.peerId == selId }
                val selLayout = layout[selId]
                if (sel != null && selLayout != null) {
                    val pos = project(selLayout.x, selLayout.y)
                    val label = buildString {
                        append(sel.nickname ?: sel.peerId)
                        append("  ")
                        append("${sel.rssi} dBm")
                        // The hop count is appended only when it is positive.
                        if (sel.hops > 0) append("  · ${sel.hops}h")
                    }
                    drawContext.canvas.nativeCanvas.apply {
                        val paint = android.graphics.Paint().apply {
                            color = android.graphics.Color.WHITE
                            textSize = 13f * scale
                            isAntiAlias = true
                            setShadowLayer(4f, 0f, 0f, android.graphics.Color.BLACK)
                        }
                        drawText(
                            label,
                            pos.x + 14f * scale,
                            pos.y - 10f * scale,
                            paint,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Converts the pointer scope's integer size into the float size used by hitTest.
 */
private fun IntSize.toComposeSize(): Size = Size(width.toFloat(), height.toFloat())

/**
 * Repeats project's mapping, so the two must change together or taps will miss drawn nodes. It
 * returns the nearest node within 24×scale pixels. It returns null when no node is that close, and
 * the caller stores that null, which clears the selection.
 */
private fun hitTest(
    tap: Offset,
    canvasSize: Size,
    scale: Float,
    panX: Float,
    panY: Float,
    nodes: List<TopologyNode>,
    layout: Map<String, NodeLayout>,
): String? {
    val w = canvasSize.width
    val h = canvasSize.height
    val cx = w / 2f
    val cy = h / 2f
    var best: String? = null
    var bestDist = Float.MAX_VALUE
    val hitRadius = 24f * scale
    for (n in nodes) {
        val p = layout[n.peerId] ?: continue
        val px = (p.x * w).toFloat()
        val py = (p.y * h).toFloat()
        val sx = (px - cx) * scale + cx + panX
        val sy = (py - cy) * scale + cy + panY
        val d = hypot((tap.x - sx).toDouble(), (tap.y - sy).toDouble()).toFloat()
        // The strict comparison means that on equal distances the earlier node in the list wins.
        if (d < hitRadius && d < bestDist) {
            bestDist = d
            best = n.peerId
        }
    }
    return best
}
