/*
 * Renders the mesh topology screen around a TopologyCanvas, driven by a TopologySnapshotProvider.
 * Each provider notification bumps a local counter, which recomposes the screen and recounts the
 * peers shown in the title. The reset action bumps a second counter that keys the canvas, so the
 * canvas is recreated from scratch. Two previews feed the screen mock providers built with
 * different seeds.
 */
package chat.hoppr.android.features.topology

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterCenterFocus
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/**
 * Topology screen: top bar with the live peer count, a colour legend and a
 * "reset view" action; body hosts [TopologyCanvas].
 *
 * [onBack] is not used by this screen.
 */
@Composable
fun TopologyScreen(
    provider: TopologySnapshotProvider,
    onBack: (() -> Unit)? = null,
) {
    // Bridge the provider's imperative listener into Compose state.
    var tick by remember { mutableStateOf(0) }
    // Keyed on provider: swapping providers closes the old handle before observing the new one,
    // and leaving the composition always closes the handle so the listener stops bumping tick.
    DisposableEffect(provider) {
        val handle = provider.observe { tick++ }
        onDispose { handle.close() }
    }
    var resetToken by remember { mutableStateOf(0) }

    // The tick value itself is never used; it is a remember key, so the count is redone only after
    // a notification or a provider change. For example, nodes holding the self node plus three
    // others give "Mesh · 3", and an empty node list gives 0.
    val peerCount = remember(provider, tick) { provider.nodes.count { !it.isSelf } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The title reads the remembered count, so it updates on the same
                        // recomposition that tick triggers.
                        Text("Mesh · $peerCount", color = Color.White)
                        Spacer(Modifier.width(16.dp))
                        LegendSwatch(color = Color.White, label = "Hoppr")
                        Spacer(Modifier.width(10.dp))
                        LegendSwatch(color = Color(0xFF888888), label = "public")
                    }
                },
                actions = {
                    IconButton(onClick = { resetToken++ }) {
                        Icon(Icons.Default.FilterCenterFocus, contentDescription = "Reset view")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF0A0A0A),
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White
                )
            )
        },
        containerColor = Color.Black
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(Color.Black),
            contentAlignment = Alignment.TopStart
        ) {
            // Changing the key recreates the canvas, resetting its view transform.
            key(resetToken, provider) {
                // The key includes provider as well as resetToken, so a new provider also starts
                // the canvas with a fresh view; each tap moves the token, for example from 0 to 1,
                // and discards the old canvas state.
                TopologyCanvas(
                    provider = provider,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}

/**
 * Draws a 10dp filled circle in the given colour beside a light-grey label.
 */
@Composable
private fun LegendSwatch(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(color)
        )
        Spacer(Modifier.width(4.dp))
        Text(label, color = Color(0xFFCCCCCC))
    }
}

/**
 * The previews pass only a provider, so onBack keeps its null default.
 */
@Preview(showBackground = true, backgroundColor = 0xFF000000)
@Composable
private fun TopologyScreenPreview() {
    TopologyScreen(provider = MockTopologySnapshotProvider(seed = 42))
}

@Preview(showBackground = true, backgroundColor = 0xFF000000)
@Composable
private fun TopologyScreenDensePreview() {
    TopologyScreen(provider = MockTopologySnapshotProvider(seed = 7))
}
