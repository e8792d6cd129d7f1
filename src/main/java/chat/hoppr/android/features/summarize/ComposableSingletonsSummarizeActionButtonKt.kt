/*
 * Keeps a prebuilt chat-icon composable in an object so callers share one lambda instance.
 */
package chat.hoppr.android.features.summarize

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsSummarizeActionButtonKt {
    /**
     * The AutoMirrored icon flips in right-to-left layouts; screen readers announce the
     * description.
     */
    val summarizeIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.Chat, contentDescription = "Summarize channel",
        )
    }
}
