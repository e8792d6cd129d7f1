package chat.hoppr.android.features.messageedit

import androidx.compose.foundation.clickable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

/**
 * "(edited)" badge shown next to a message that has been revised.
 * Becomes clickable when [onClick] is given.
 *
 * Rendered as a small muted label with the theme's
 * `onSurface.copy(alpha = 0.5f)` colour.
 */
@Composable
fun EditedBadge(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // Without onClick the caller's modifier passes through unchanged, so the badge gets no click
    // handling.
    val base = if (onClick != null) {
        // The wrapper is remembered per onClick, so recompositions reuse the same lambda until a
        // different onClick arrives.
        val click = remember(onClick) { { onClick() } }
        modifier.clickable(onClick = click)
    } else {
        modifier
    }
    Text(
        text = "(edited)",
        modifier = base,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
        fontSize = 10.sp,
    )
}
