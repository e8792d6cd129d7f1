package chat.hoppr.android.features.summarize

import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * Button that, on tap, fetches the messages from [providerLast30] and shows
 * them in a [ChannelSummarySheet] until it is dismissed.
 */
@Composable
fun SummarizeActionButton(
    providerLast30: () -> List<ChatMessageLite>,
    modifier: Modifier = Modifier,
) {
    // Null keeps the sheet closed. A non-null list is the snapshot taken at tap time, and it is
    // what the sheet shows.
    var openMessages by remember { mutableStateOf<List<ChatMessageLite>?>(null) }

    FilledIconButton(
        onClick = { openMessages = providerLast30() },
        modifier = modifier,
    ) {
        Text("✨")
    }

    openMessages?.let { msgs ->
        ChannelSummarySheet(
            messages = msgs,
            onDismiss = { openMessages = null },
        )
    }
}
