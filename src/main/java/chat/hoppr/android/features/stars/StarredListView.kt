/*
 * Shows starred messages from the store's state, sorted by starredAt newest first, with a centered
 * hint when there are none. Each row sits in a swipe-to-dismiss box, and any swipe that leaves the
 * settled position calls store.remove for that message. A row shows the chat label (or chat id), a
 * relative-time label and a one-line snippet.
 */
package chat.hoppr.android.features.stars

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Starred-messages list, newest first. Swipe a row to unstar.
 */
@Composable
fun StarredListView(
    store: StarredMessageStore,
    modifier: Modifier = Modifier,
    /** Reference timestamp for relative-time labels. */
    nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    // Each new emission of store.state recomposes the view, and the sort runs again on every
    // recomposition.
    val starred by store.state.collectAsState()
    val sorted = starred.sortedByDescending { it.starredAt }

    Box(modifier = modifier.fillMaxSize()) {
        if (sorted.isEmpty()) {
            Text(
                text = "Your starred messages live here.",
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                color = Color.White.copy(alpha = 0.6f),
            )
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Keying rows by messageId keeps each row's swipe state with its message when rows
                // are removed or reordered; Compose's LazyColumn requires these keys to be unique.
                // nowMillis is read while rows compose, so time labels change only on
                // recomposition.
                items(items = sorted, key = { it.messageId }) { item ->
                    SwipeableStarredRow(
                        entry = item,
                        now = nowMillis(),
                        onUnstar = { store.remove(item.messageId) },
                    )
                }
            }
        }
    }
}

@Composable
internal fun SwipeableStarredRow(
    entry: StarredMessage,
    now: Long,
    onUnstar: () -> Unit,
) {
    val dismissState = rememberSwipeToDismissBoxState()
    // Keyed on currentValue, the effect restarts on each change. Both StartToEnd and EndToStart
    // count as dismissed and unstar, while returning to Settled does nothing.
    LaunchedEffect(dismissState.currentValue) {
        // Fire the unstar when the user has either direction fully engaged.
        if (dismissState.currentValue != SwipeToDismissBoxValue.Settled) {
            onUnstar()
        }
    }
    // The empty backgroundContent leaves nothing drawn behind a row as it slides.
    SwipeToDismissBox(
        state = dismissState,
        backgroundContent = {},
    ) {
        StarredRow(entry = entry, now = now)
    }
}

@Composable
private fun StarredRow(entry: StarredMessage, now: Long) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF0B0B0B))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null chatLabel falls back to chatId.
            Text(
                text = entry.chatLabel ?: entry.chatId,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = relativeTime(entry.starredAt, now),
                color = Color.White.copy(alpha = 0.55f),
                fontSize = 12.sp,
            )
        }
        // maxLines = 1 cuts long snippets to a single line.
        Text(
            text = entry.snippet,
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 13.sp,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Render a timestamp as a relative string ("just now", "5m", "2h",
 * "1d", "1w", etc.).
 */
private fun relativeTime(whenMillis: Long, now: Long): String {
    // Integer division drops partial seconds, and a timestamp after now is clamped to 0, so it
    // shows "just now".
    val diffSec = ((now - whenMillis) / 1000).coerceAtLeast(0)
    return when {
        diffSec < 60 -> "just now"
        // Each branch truncates: 90 s gives "1m", 7,200 s gives "2h" and 3 days gives "3d".
        diffSec / 60 < 60 -> "${diffSec / 60}m"
        diffSec / 3600 < 24 -> "${diffSec / 3600}h"
        diffSec / 86_400 < 7 -> "${diffSec / 86_400}d"
        // Weeks cover 7 to 34 days, so 30 days (2,592,000 s) gives "4w".
        diffSec / (86_400 * 7) < 5 -> "${diffSec / (86_400 * 7)}w"
        // From 35 days, months count 30-day spans: 35 days gives "1mo", 364 days gives "12mo" and
        // 400 days falls through to "1y".
        diffSec < 86_400 * 365 -> "${diffSec / (86_400 * 30)}mo"
        else -> "${diffSec / (86_400 * 365)}y"
    }
}
