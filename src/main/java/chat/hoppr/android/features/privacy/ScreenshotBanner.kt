/*
 * Shows a full-width dark strip with white text that fades in and out over the screen content. A
 * LaunchedEffect keyed on lastAt drives a local visibility flag, and AnimatedVisibility animates
 * whenever that flag changes.
 */
package chat.hoppr.android.features.privacy

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * A transient "Screenshot captured" note shown in-app for three seconds each time
 * [lastAt] changes to a non-null detection time.
 */
@Composable
fun ScreenshotBanner(lastAt: Long?) {
    // Kept across recompositions by remember; it starts false, so nothing is shown before the
    // first detection time arrives.
    var isVisible by remember { mutableStateOf(false) }

    // A new lastAt cancels the running effect and starts another, so the timer restarts: with
    // times 1000 then 2500 arriving while shown, the banner stays up until three seconds after the
    // second.
    LaunchedEffect(lastAt) {
        if (lastAt != null) {
            isVisible = true
            // This suspends only this effect's coroutine, and leaving composition cancels it.
            delay(3000L)
            isVisible = false
        }
    }

    AnimatedVisibility(
        visible = isVisible,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.85f))
                .padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "Screenshot captured",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
