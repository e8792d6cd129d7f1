/*
 * Draws a compact pill with a bolt icon and a locale-formatted sat count, or nothing for
 * non-positive totals. The accent and its translucent tint are computed on each call and shared by
 * the background, icon and text, so changing the accent recolors all three.
 */
package chat.hoppr.android.features.zaps

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.util.Locale

/**
 * Bitcoin-orange pill showing the zap total.
 * Renders nothing when [totalSats] is zero or less so the call site can stay
 * unconditional.
 *
 * Visual: small bolt glyph + thousands-separated sat total on a pale
 * orange background.
 */
@Composable
fun ZapBadge(totalSats: Long, modifier: Modifier = Modifier) {
    // The early return skips the Row entirely, so no padding or background space is reserved;
    // totals of 0 or -5 both render nothing.
    if (totalSats <= 0L) return
    val accent = Color(0xFFF7931A) // bitcoin orange
    val background = accent.copy(alpha = 0.15f)
    // Grouping follows the device locale, so 12345 shows as "12,345" under US English but "12.345"
    // under German.
    val formatted = NumberFormat.getIntegerInstance(Locale.getDefault()).format(totalSats)
    Row(
        modifier =
            modifier
                .background(background, RoundedCornerShape(10.dp))
                .padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null contentDescription, the number text is the badge's only accessible content.
        Icon(
            imageVector = Icons.Filled.Bolt,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = accent,
        )
        Text(
            text = formatted,
            color = accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
