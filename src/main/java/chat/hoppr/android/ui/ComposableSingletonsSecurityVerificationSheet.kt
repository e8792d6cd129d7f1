/*
 * Keeps four shared composable lambdas that draw the button and copy labels of the security
 * verification sheet. Three take RowScope as receiver so they can be passed as a button's row
 * content, and they share 12 sp monospace styling. The copy label has no receiver and sets no
 * style, so it takes the surrounding text style.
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
 * Each lambda is built once in this object, so callers reuse the same instance instead of creating
 * a new one at each call site.
 */
object ComposableSingletonsSecurityVerificationSheet {

    /** Button label in SecurityVerificationSheet.kt. */
    internal val startHandshakeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.fingerprint_start_handshake),
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
        )
    }

    /** Button label in SecurityVerificationSheet.kt. */
    internal val removeVerificationLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.verify_remove),
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
        )
    }

    /** Button label in SecurityVerificationSheet.kt. */
    internal val markVerifiedLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.fingerprint_mark_verified),
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
        )
    }

    /** Copy label in SecurityVerificationSheet.kt. */
    internal val copyFingerprintLabel: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.fingerprint_copy))
    }
}
