/*
 * Draws a 40 dp video-call icon that starts calls through onStartCall, where true means video and
 * false means voice. The icon and its DropdownMenu share the menuOpen state: a long press sets it,
 * and any menu item or dismissal clears it. When enabled is false, the icon is dimmed to 38% alpha
 * and its click handlers are off.
 */
package chat.hoppr.android.features.composer

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.combinedClickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VideoCall
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
internal fun VideoCallButton(
    enabled: Boolean,
    peerDisplayName: String,
    onStartCall: (Boolean) -> Unit,
) {
    // remember keeps menuOpen across recompositions, so the menu stays open until an item or a
    // dismissal sets it back to false.
    var menuOpen by remember { mutableStateOf(false) }
    // With indication = null, this source records presses but no ripple is drawn for them.
    val interaction = remember { MutableInteractionSource() }
    // Rebuilt on each composition from peerDisplayName and used for both the icon's
    // contentDescription and its semantics.
    val description = "Start video call with $peerDisplayName"

    // A tap starts a video call right away; a long press opens the menu to pick the call type.
    Icon(
        imageVector = Icons.Default.VideoCall,
        contentDescription = description,
        modifier = Modifier
            .size(40.dp)
            .alpha(if (enabled) 1f else 0.38f)
            .semantics { contentDescription = description }
            .combinedClickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = { onStartCall(true) },
                onLongClick = { menuOpen = true },
            ),
        tint = LocalContentColor.current,
    )

    // The menu can only be opened by the long press, and combinedClickable ignores that press
    // while enabled is false.
    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
        // Both items close the menu before calling onStartCall.
        DropdownMenuItem(
            text = { Text("Video call $peerDisplayName") },
            onClick = {
                menuOpen = false
                onStartCall(true)
            },
        )
        DropdownMenuItem(
            text = { Text("Voice call") },
            onClick = {
                menuOpen = false
                onStartCall(false)
            },
        )
    }
}
