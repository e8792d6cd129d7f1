/*
 * Shows received zap receipts as a Compose list that recomposes whenever the given StateFlow emits
 * a new list, or a centered placeholder when the list is empty. Each receipt becomes one row with
 * its amount in locale-grouped sats, a relative age computed against the injected clock, a
 * shortened sender pubkey and an optional comment. The clock is a parameter, so callers can fix
 * time for previews or tests.
 */
package chat.hoppr.android.features.zaps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.flow.StateFlow

/**
 * The zap inbox: the live list of received zap receipts,
 * collected from a [StateFlow] straight into the Compose tree.
 *
 * [LazyColumn] composes only the rows on-screen, and [items] is keyed by receipt id
 * so updates recompose minimal.
 */
@Composable
fun ZapInboxView(
    inboxFlow: StateFlow<List<ZapReceipt>>,
    modifier: Modifier = Modifier,
    now: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    // Reading the StateFlow's current value here subscribes this composable, so each emitted list
    // triggers recomposition.
    val zaps by inboxFlow.collectAsState()

    if (zaps.isEmpty()) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                "No zaps yet.",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                fontSize = 15.sp,
            )
        }
    } else {
        LazyColumn(modifier.fillMaxSize()) {
            // Keys must be unique within the list, so two receipts sharing an id are not allowed;
            // stable keys let rows keep their state when receipts are inserted above them.
            items(zaps, key = { it.id }) { zap ->
                ZapRow(zap = zap, nowSeconds = now())
            }
        }
    }
}

@Composable
private fun ZapRow(zap: ZapReceipt, nowSeconds: Long) {
    val bitcoinOrange = Color(0xFFF7931A)
    // The integer formatter groups digits for the device locale, for example 21000 becomes
    // "21,000" in an English locale.
    val sats = NumberFormat.getIntegerInstance(Locale.getDefault()).format(zap.amountSats)

    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null contentDescription marks the bolt as decorative, because the text beside
                // it already states the amount.
                Icon(Icons.Filled.Bolt, contentDescription = null, tint = bitcoinOrange)
                Text(
                    "  $sats sats",
                    color = bitcoinOrange,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Text(
                relativeTime(zap.createdAt, nowSeconds),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                fontSize = 12.sp,
            )
        }
        Text(
            "from ${shortHex(zap.zapperPubkey)}",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
        )
        // Null, empty and whitespace-only comments all skip the third line, so the row then shows
        // only the amount, age and sender.
        zap.comment?.takeIf { it.isNotBlank() }?.let { comment ->
            Text(comment, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
        }
    }
}

/** Shorten a long hex pubkey to `xxxxxxxx…xxxxxxxx` for display. */
private fun shortHex(pubkey: String): String =
    if (pubkey.length <= 16) pubkey else "${pubkey.substring(0, 8)}…${pubkey.substring(pubkey.length - 8)}"

/** Render `createdAt` (Unix seconds) as a relative label ("2m ago"). */
private fun relativeTime(createdAt: Long, nowSeconds: Long): String {
    // Clamping at zero makes a createdAt later than nowSeconds, such as one from a skewed clock,
    // read as "just now" instead of a negative age.
    val delta = (nowSeconds - createdAt).coerceAtLeast(0)
    return when {
        delta < 60 -> "just now"
        // Integer division truncates, so a delta of 7,199 seconds gives "119m ago", and 7,500
        // seconds falls to the next branch as "2h ago".
        delta < 3_600 -> "${delta / 60}m ago"
        delta < 86_400 -> "${delta / 3_600}h ago"
        delta < 604_800 -> "${delta / 86_400}d ago"
        else -> "${delta / 604_800}w ago"
    }
}
