/*
 * Draws a yellow star icon button whose filled or outlined look comes from the caller's isStarred
 * flag, with taps passed to onToggle.
 */
package chat.hoppr.android.features.stars

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Yellow star tint.
private val StarYellow = Color(0xFFF5C518)

@Composable
fun StarButton(
    isStarred: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // No state is kept here, so the icon changes only when the caller recomposes with a new
    // isStarred.
    IconButton(onClick = onToggle, modifier = modifier) {
        // Each content description names the action a tap will take, not the current state.
        if (isStarred) {
            Icon(
                Icons.Filled.Star,
                contentDescription = "Unstar message",
                tint = StarYellow,
            )
        } else {
            Icon(
                Icons.Outlined.StarBorder,
                contentDescription = "Star message",
                tint = StarYellow,
            )
        }
    }
}
