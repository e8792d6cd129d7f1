package chat.hoppr.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

import chat.hoppr.android.R

/**
 * Shared label lambdas for the verification sheet. Each captures nothing, so one instance serves
 * every use. The two tab labels are literal text at 14 sp. The button labels look up string
 * resources when composed, and the camera label keeps the default size.
 */
object `ComposableSingletons$VerificationSheetKt` {

    /** Tab label in VerificationSheet.kt. */
    internal val `lambda$-605566400`: @Composable () -> Unit = {
        Text(
            text = "My QR",
            fontSize = 14.sp,
            fontFamily = FontFamily.Monospace,
        )
    }

    /** Tab label in VerificationSheet.kt. */
    internal val `lambda$1205200567`: @Composable () -> Unit = {
        Text(
            text = "Scan",
            fontSize = 14.sp,
            fontFamily = FontFamily.Monospace,
        )
    }

    /** Button label in VerificationSheet.kt. */
    internal val `lambda$1244212520`: @Composable RowScope.() -> Unit = {
        val localizedTitle = stringResource(id = R.string.verify_remove)
        Text(
            text = localizedTitle,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
        )
    }

    /** Button label in VerificationSheet.kt. */
    internal val `lambda$136121127`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.verify_request_camera),
            fontFamily = FontFamily.Monospace,
        )
    }
}
