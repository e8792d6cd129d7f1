/*
 * Draws a sheet's title as a single Text in the theme's titleLarge style, with the onSurface color
 * so it reads on the sheet background.
 */
package chat.hoppr.android.core.ui.component.sheet

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Title text of a bottom sheet, in the theme's title style.
 */
@Composable
fun BitchatSheetTitle(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleLarge,
        color = MaterialTheme.colorScheme.onSurface,
    )
}
