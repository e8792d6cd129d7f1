/*
 * Holds fixed composable lambdas for the geohash picker: a centred monospace instruction line and
 * three button bodies for lowering precision, raising precision and confirming a selection. Each
 * lambda is stored once in an object property, so callers reuse the same instance rather than
 * building a new one. The three RowScope lambdas each wrap their content in an inner Row centred
 * vertically, so they fit slots typed RowScope.() -> Unit, such as Material3 Button content. All
 * visible text and content descriptions come from string resources.
 */
package chat.hoppr.android.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.hoppr.android.R

// Shared composable content used by the geohash picker screen.
internal object ComposableSingletonsGeohashPickerActivity {
    /**
     * The text is 12sp monospace and centred, with 14dp padding on the sides and 10dp above and
     * below, coloured onSurface from the current theme.
     */
    val panZoomInstruction: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.pan_zoom_instruction),
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center
        )
    }
    val decreasePrecisionContent: @Composable RowScope.() -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // No tint is set, so the icon takes the local content colour supplied by the enclosing
            // caller.
            Icon(
                imageVector = Icons.Filled.Remove,
                contentDescription = stringResource(id = R.string.cd_decrease_precision)
            )
        }
    }
    val increasePrecisionContent: @Composable RowScope.() -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = stringResource(id = R.string.cd_increase_precision)
            )
        }
    }
    val selectContent: @Composable RowScope.() -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = stringResource(id = R.string.cd_select_geohash)
            )
            // A 6dp gap separates the check icon from the label, which is 13sp monospace.
            Spacer(Modifier.width(6.dp))
            Text(
                text = stringResource(id = R.string.select),
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}
