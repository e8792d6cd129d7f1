/*
 * Supplies composable label lambdas for the verification sheet: two tab titles and two button
 * labels with RowScope receivers for button content. The tab labels use fixed English text at 14
 * sp, while the button labels read localized string resources. The camera request label sets no
 * font size, so it takes the surrounding text style.
 */
package chat.hoppr.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

import chat.hoppr.android.R

/**
 * These vals are created once with the object, so each label is a single shared instance.
 */
object ComposableSingletonsVerificationSheet {

    /** Tab label in VerificationSheet.kt. */
    internal val myQrTabLabel: @Composable () -> Unit = {
        Text(
            text = "My QR",
            fontSize = 14.sp,
            fontFamily = FontFamily.Monospace,
        )
    }

    /** Tab label in VerificationSheet.kt. */
    internal val scanTabLabel: @Composable () -> Unit = {
        Text(
            text = "Scan",
            fontSize = 14.sp,
            fontFamily = FontFamily.Monospace,
        )
    }

    /** Button label in VerificationSheet.kt. */
    internal val removeVerificationLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.verify_remove),
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
        )
    }

    /** Button label in VerificationSheet.kt. */
    internal val requestCameraLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.verify_request_camera),
            fontFamily = FontFamily.Monospace,
        )
    }
}
