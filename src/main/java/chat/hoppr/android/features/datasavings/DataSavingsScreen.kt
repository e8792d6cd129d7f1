/*
 * Renders a settings screen of switches and sliders bound to a DataSavingsSettings instance. Each
 * value is read from one of its state flows and each change is written back through the matching
 * setter, so the controls always show what the flows emit rather than any local state. Slider
 * output passes through snapTo before it is stored. A StorageCapEnforcer, supplied by the caller
 * or built from the context and settings, provides the database size shown at the bottom.
 * SectionHeader, ToggleRow and SliderRow are private layout helpers shared by the rows.
 */
package chat.hoppr.android.features.datasavings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Data Savings settings screen.
 *
 * Wired to [DataSavingsSettings] and [StorageCapEnforcer].
 * The sliders snap to user-friendly steps.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DataSavingsScreen(
    settings: DataSavingsSettings,
    storageEnforcer: StorageCapEnforcer? = null,
) {
    val context = LocalContext.current
    // The remember block runs whether or not a storageEnforcer is passed, so a local enforcer is
    // built and kept until the settings instance changes.
    val defaultEnforcer = remember(settings) {
        StorageCapEnforcer(context, settings)
    }
    // A caller-supplied enforcer takes precedence over the locally built one.
    val enforcer = storageEnforcer ?: defaultEnforcer

    // collectAsState with no initial value takes each flow's current value, and a new emission
    // recomposes the screen so the switch or slider moves.
    val lowData by settings.lowDataMode.collectAsState()
    val voice8k by settings.compressVoice8k.collectAsState()
    val img1080 by settings.compressImagesTo1080p.collectAsState()
    val stripExif by settings.stripImageExif.collectAsState()
    val purgeDays by settings.autoDeleteOlderThanDays.collectAsState()
    val capMB by settings.storageCapMB.collectAsState()
    val nostrFallback by settings.nostrFallbackEnabled.collectAsState()

    // Keyed on capMB and purgeDays, so the size is read again only when one of those two settings
    // changes; other recompositions reuse the cached number.
    val currentDbMB = remember(capMB, purgeDays) {
        // recompute when settings change so the size panel updates
        enforcer.currentDbSizeMB()
    }

    // The Scaffold's inner padding is applied first, then the screen's own margins, then
    // scrolling, so content never sits under the top bar.
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Data savings") })
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .padding(horizontal = 20.dp, vertical = 12.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            SectionHeader("Network")
            // The switch shows the flow value, so a toggle appears only after setLowDataMode makes
            // the flow emit.
            ToggleRow(
                title = "Low data mode",
                subtitle = "Mesh only. No relay fallback. Heaviest savings for metered or censored networks.",
                checked = lowData,
                onCheckedChange = { settings.setLowDataMode(it) },
            )
            ToggleRow(
                title = "Nostr relay fallback",
                subtitle = "When peers aren't nearby, route messages through public relays. Disabled automatically by low data mode.",
                checked = nostrFallback,
                onCheckedChange = { settings.setNostrFallbackEnabled(it) },
            )

            HorizontalDivider()
            SectionHeader("Media")
            ToggleRow(
                title = "Compress voice to 8 kHz",
                subtitle = "Tiny voice clips (~1 KB/sec). Good for push-to-talk; less clear than full quality.",
                checked = voice8k,
                onCheckedChange = { settings.setCompressVoice8k(it) },
            )
            ToggleRow(
                title = "Resize photos to 1080p",
                subtitle = "Shrinks the long edge of every photo to 1080 pixels before sending.",
                checked = img1080,
                onCheckedChange = { settings.setCompressImagesTo1080p(it) },
            )
            ToggleRow(
                title = "Strip photo metadata",
                subtitle = "Removes GPS, camera model, timestamps from photos you send.",
                checked = stripExif,
                onCheckedChange = { settings.setStripImageExif(it) },
            )

            HorizontalDivider()
            SectionHeader("Storage")
            // steps = 50 gives 52 positions across 7 to 365, about 7.02 days apart. snapTo then
            // rounds to a multiple of 7, so a raw 11 becomes 14 and 365 becomes 364.
            SliderRow(
                title = "Auto-delete messages older than",
                valueLabel = "$purgeDays days",
                subtitle = "Older messages are purged on the next app launch.",
                value = purgeDays.toFloat(),
                valueRange = 7f..365f,
                steps = 50,
                onValueChange = { settings.setAutoDeleteOlderThanDays(snapTo(it.toInt(), 7)) },
            )
            // steps = 48 gives 50 positions across 10 to 500, exactly 10 MB apart. snapTo with
            // step 10 turns a raw 33 into 30 and keeps values at 10 or more.
            SliderRow(
                title = "Storage cap",
                valueLabel = "$capMB MB",
                subtitle = "When the database nears this size we start pruning the oldest messages.",
                value = capMB.toFloat(),
                valueRange = 10f..500f,
                steps = 48,
                onValueChange = { settings.setStorageCapMB(snapTo(it.toInt(), 10)) },
            )
            Spacer(Modifier.height(8.dp))
            // currentDbMB may lag a change in database size that is not caused by the cap or purge
            // settings, because of how it is remembered above.
            Text(
                "Current database size: $currentDbMB MB of $capMB MB cap.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun SectionHeader(text: String) {
    Text(
        text.uppercase(),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun ToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The text column takes weight 1f, so it fills the leftover width and pushes the switch to the
    // trailing edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            Text(
                subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
private fun SliderRow(
    title: String,
    valueLabel: String,
    subtitle: String,
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int,
    onValueChange: (Float) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The title takes weight 1f, so the value label stays at the right end of the row.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            Text(valueLabel, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Medium)
        }
        Text(
            subtitle,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The Slider rejects negative step counts, so steps is clamped to zero or more before it
        // is passed in.
        Slider(
            value = value,
            onValueChange = onValueChange,
            valueRange = valueRange,
            steps = steps.coerceAtLeast(0),
        )
    }
}

/**
 * Rounds raw to the nearest multiple of step, with halves rounding up, and never returns less than
 * one step. For example, raw 4 with step 10 gives (4+5)/10 = 0, which is then raised to 10.
 */
private fun snapTo(raw: Int, step: Int): Int {
    // A step of 0 or 1 would make the division meaningless or change nothing, so raw is returned
    // as is.
    if (step <= 1) return raw
    // Integer division truncates, so adding step/2 first turns truncation into rounding to the
    // nearest step.
    val snapped = ((raw + step / 2) / step) * step
    return snapped.coerceAtLeast(step)
}
