/*
 * Keeps two reusable composable lambdas for a pinned-message row as fields of one object, so each
 * is created once and shared by every caller. The first, a RowScope extension, draws a 56dp
 * full-width strip in the theme's error-container color with its content at the end. The second
 * draws an 18dp push-pin icon on a 4dp-rounded surface-variant patch. Both read MaterialTheme
 * colors at composition, so they follow the current theme.
 */
package chat.hoppr.android.features.pins

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shared composable content of the pinned-messages list sheet.
 */
internal object ComposableSingletonsPinnedMessagesListSheetKt {

    /** Swipe-to-dismiss background of a pin row: an end-aligned "Unpin" label. */
    internal val unpinSwipeBackground: @Composable RowScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .background(MaterialTheme.colorScheme.errorContainer)
                .padding(horizontal = 20.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // The Box's CenterEnd alignment puts the label on the end side, and the 20dp padding
            // keeps it off the edge. onErrorContainer is the theme's text color for the
            // errorContainer fill.
            Text(
                text = "Unpin",
                color = MaterialTheme.colorScheme.onErrorContainer,
                fontWeight = FontWeight.Medium,
            )
        }
    }

    /** Small push-pin icon on a rounded surface-variant background. */
    internal val unpinIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PushPin,
            contentDescription = "Unpin",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier
                .size(18.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(4.dp)),
        )
    }
}
