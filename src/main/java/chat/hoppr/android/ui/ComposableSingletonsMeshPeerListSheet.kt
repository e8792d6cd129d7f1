/*
 * Holds one shared composable lambda that draws the mesh peer list sheet's title from a localized
 * string resource.
 */
package chat.hoppr.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import chat.hoppr.android.R
import chat.hoppr.android.core.ui.component.sheet.BitchatSheetTitle

/**
 * As an object, it holds a single lambda instance that every caller shares.
 */
object ComposableSingletonsMeshPeerListSheet {

    /** Title of the sheet in MeshPeerListSheet.kt. */
    internal val sheetTitle: @Composable () -> Unit = {
        BitchatSheetTitle(stringResource(id = R.string.your_network))
    }
}
