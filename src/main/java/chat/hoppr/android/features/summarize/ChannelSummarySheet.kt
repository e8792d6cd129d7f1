/*
 * Shows a modal bottom sheet that summarizes a list of chat messages through ChannelSummarizer and
 * renders the result. ChannelSummarySheet owns the loading flag and the outcome, and fills them
 * from a keyed effect. SummaryBody then picks one layout per outcome variant. It relies on
 * clampToWords to shorten long text and on footerCaption to build the caption under each result.
 */
package chat.hoppr.android.features.summarize

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Max words rendered for a text summary body. */
private const val MAX_BODY_WORDS = 400

/**
 * Bottom sheet that runs [ChannelSummarizer.summarize] on [messages] and
 * renders the result.
 *
 * - Title "Summary" anchored top-left and a close button right.
 * - Body is the summary text (<= 400 words), an explanatory unavailable
 *   state or an error, each followed by a caption footer.
 */
@Composable
public fun ChannelSummarySheet(
    messages: List<ChatMessageLite>,
    onDismiss: () -> Unit,
) {
    // With skipPartiallyExpanded set, the sheet opens straight to full height and has no
    // half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Starts true so the very first frame shows the spinner rather than the null-outcome fallback.
    var loading by remember { mutableStateOf(true) }
    var outcome by remember { mutableStateOf<SummaryOutcome?>(null) }

    // Keyed on messages, so a new list cancels any running summary and starts over.
    LaunchedEffect(messages) {
        // Resetting loading here matters when the key changes, because otherwise the previous
        // list's result would stay on screen while the new one is computed.
        loading = true
        outcome = ChannelSummarizer.summarize(messages)
        loading = false
    }

    // Swiping down, tapping outside and the close button all go through onDismiss. The sheet never
    // removes itself, so the caller must stop composing it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Summary",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                IconButton(onClick = onDismiss) {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = "Close",
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            if (loading) {
                // Spinner while the summary is being computed.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            } else {
                // messageCount is the size of the whole list passed in, not of anything the
                // summarizer kept.
                SummaryBody(outcome = outcome, messageCount = messages.size)
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

@Composable
private fun SummaryBody(
    outcome: SummaryOutcome?,
    messageCount: Int,
) {
    // Remembered here so the scroll position survives recomposition, though only the Text branch
    // attaches it.
    val scroll = rememberScrollState()
    when (outcome) {
        is SummaryOutcome.Text -> {
            val clamped = clampToWords(outcome.content, MAX_BODY_WORDS)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(scroll)
                    .padding(vertical = 4.dp),
            ) {
                Text(text = clamped, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(16.dp))
                Text(
                    text = footerCaption(messageCount, outcome.backend),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        is SummaryOutcome.Unavailable -> {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(text = outcome.reason, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(16.dp))
                Text(
                    text = footerCaption(messageCount, SummaryBackend.HEURISTIC),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        is SummaryOutcome.Error -> {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = "Could not summarize: ${outcome.message}",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    text = footerCaption(messageCount, SummaryBackend.HEURISTIC),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // Shows a plain fallback with no footer.
        null -> {
            Text(text = "No summary.", style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Returns text unchanged when it has at most maxWords whitespace-separated tokens. Otherwise it
 * keeps the first maxWords tokens, joins them with single spaces and appends an ellipsis, so
 * newlines and runs of spaces collapse only in the clamped case.
 */
private fun clampToWords(
    text: String,
    maxWords: Int,
): String {
    // Leading or trailing whitespace yields an empty token that counts toward the limit. An empty
    // string gives one empty token and is returned as is.
    val tokens = text.split(Regex("\\s+"))
    // Example with maxWords 2: the text "a b  c" splits into [a, b, c], and since 3 > 2 the result
    // is "a b…".
    if (tokens.size <= maxWords) return text
    return tokens.take(maxWords).joinToString(" ") + "…"
}

private fun footerCaption(
    n: Int,
    backend: SummaryBackend,
): String = when (backend) {
    // For example, 25 messages give "last 25 messages • Gemini Nano".
    SummaryBackend.GEMINI_NANO -> "last $n messages • Gemini Nano"
    SummaryBackend.HEURISTIC -> "last $n messages • heuristic • on-device"
}
