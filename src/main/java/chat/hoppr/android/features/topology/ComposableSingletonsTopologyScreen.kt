/*
 * Holds one shared composable lambda that draws the filled refresh icon, labelled "Reset layout"
 * for accessibility, created once and reused.
 */
package chat.hoppr.android.features.topology

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsTopologyScreenKt {
    val resetLayoutIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = "Reset layout",
        )
    }
}
