/*
 * Keeps a prebuilt close-icon composable in an object so callers share one lambda instance.
 */
package chat.hoppr.android.features.summarize

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsChannelSummarySheetKt {
    /**
     * The content description is what screen readers announce.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close, contentDescription = "Close summary",
        )
    }
}
