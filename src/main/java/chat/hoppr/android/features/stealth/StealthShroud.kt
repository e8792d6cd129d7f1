/*
 * Shows a black decoy screen with a faint label and an invisible centered square that counts taps;
 * a tap arriving within the window of the previous tap adds to the count, and reaching three calls
 * the unlock callback. The tap count and the last tap time live in remembered Compose state that
 * the tap handler reads and writes, and the handler is rebuilt only when the callback changes.
 */
package chat.hoppr.android.features.stealth

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each tap is measured against the previous tap, not the first, so taps at 0, 600 and 1200 ms
 * still reach three.
 */
private const val TRIPLE_TAP_WINDOW_MS = 650L
/**
 * Secret-mode dummy shell UI. Three taps within [TRIPLE_TAP_WINDOW_MS] of each other on the center hit zone
 * (40% of the shortest side) request an unlock.
 */
@Composable
fun StealthShroud(
    onUnlockRequested: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(
        modifier = modifier.fillMaxSize().background(Color.Black),
    ) {
        Text(
            text = "Utility",
            modifier = Modifier.align(Alignment.TopStart).padding(start = 12.dp, top = 12.dp),
            color = Color.White.copy(alpha = 0.35f),
            fontSize = 11.sp,
            fontWeight = FontWeight.Normal,
        )
        val side = minOf(maxWidth, maxHeight)
        // A 360 by 800 dp screen gives a side of 360 dp and a 144 dp hit square.
        val hitDiameter = side * 0.4f
        var taps by remember { mutableStateOf(0) }
        // Starting at zero makes the first tap's gap the whole current epoch time, far over the
        // window, so the count starts at 1.
        var lastTapWall by remember { mutableStateOf(0L) }
        val gesture =
            remember(onUnlockRequested) {
                PointerInputEventHandler {
                    detectTapGestures(
                        onTap = {
                            val now = System.currentTimeMillis()
                            val dt = now - lastTapWall
                            taps = if (dt <= TRIPLE_TAP_WINDOW_MS) taps + 1 else 1
                            lastTapWall = now
                            if (taps >= 3) {
                                // Resetting to zero means a fourth quick tap counts as 1, so three
                                // more taps are needed to unlock again.
                                taps = 0
                                onUnlockRequested()
                            }
                        },
                    )
                }
            }
        // The box draws nothing, so taps outside this centered square are not counted.
        Box(
            Modifier
                .align(Alignment.Center)
                .size(hitDiameter)
                .pointerInput(Unit, gesture),
        )
    }
}
