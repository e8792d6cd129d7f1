/*
 * Draws a full-screen incoming call prompt from an IncomingCallUiState and reports the user's
 * choice through two callbacks. IncomingCallScreen stacks a voice/video chip, a caption, the
 * caller nickname and an uppercased fingerprint prefix in one column, then places two round
 * buttons in a row beneath them. Both buttons are built by CallActionButton and play a long-press
 * haptic before calling onReject or onAccept. The screen holds no state of its own, so whatever a
 * tap should lead to is left to the caller.
 */
package chat.hoppr.android.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Incoming call screen with accept / reject controls.

private val HopprBackground = Color(0xFF0B0B0F)
/**
 * Fill of the voice/video pill; all these colors are fully opaque ARGB values.
 */
private val HopprSurface = Color(0xFF17171C)
private val HopprMuted = Color(0xFF8A8A94)
/**
 * Reject button fill, paired with a white icon.
 */
private val HopprAccentRed = Color(0xFFE0455A)
/**
 * Accept button fill, paired with a black icon so the glyph stays visible on the light circle.
 */
private val HopprAcceptWhite = Color(0xFFF5F5F7)

@Composable
fun IncomingCallScreen(
    state: IncomingCallUiState,
    onAccept: () -> Unit,
    onReject: () -> Unit,
) {
    // Read once during composition so both button lambdas share the same haptic handle.
    val haptics = LocalHapticFeedback.current

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = HopprBackground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.height(48.dp))

            // Type indicator: voice / video. Single chip so a glance distinguishes them.
            CallTypeIndicator(isVideo = state.isVideo)

            Spacer(Modifier.height(24.dp))

            Text(
                text = "Incoming call",
                color = HopprMuted,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 2.sp,
            )

            // Together with the weight 1f spacer below, this splits the leftover column height 0.4
            // to 1, so about 29% falls above the nickname and 71% below the fingerprint, pushing
            // the buttons to the bottom.
            Spacer(Modifier.weight(0.4f))

            Text(
                text = state.callerNickname,
                color = Color.White,
                fontSize = 42.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            // Kotlin's uppercase() ignores the device locale, so the prefix renders the same in
            // every language setting.
            Text(
                text = state.callerFingerprintPrefix.uppercase(),
                color = HopprMuted,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 1.5.sp,
            )

            Spacer(Modifier.weight(1f))

            // Accept / Reject controls. Symmetrical, large hit targets.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Bottom,
            ) {
                // Haptic feedback runs before the callback, so the user feels the tap even if
                // onReject quickly removes this screen.
                CallActionButton(
                    background = HopprAccentRed,
                    iconTint = Color.White,
                    icon = Icons.Filled.CallEnd,
                    contentDescription = "Reject call",
                    onClick = {
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        onReject()
                    },
                )

                // Mirrors the reject button; under SpaceEvenly the two circles sit at equal
                // spacing, reject on the left.
                CallActionButton(
                    background = HopprAcceptWhite,
                    iconTint = Color.Black,
                    icon = Icons.Filled.Call,
                    contentDescription = "Accept call",
                    onClick = {
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        onAccept()
                    },
                )
            }
        }
    }
}

@Composable
private fun CallTypeIndicator(isVideo: Boolean) {
    // Clipping and background come before padding, so the padding sits inside the rounded pill
    // rather than around it.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(HopprSurface)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The icon has no content description because the text beside it already names the call
        // type for screen readers.
        Icon(
            imageVector = if (isVideo) Icons.Filled.Videocam else Icons.Filled.Mic,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.White,
        )
        Spacer(Modifier.size(6.dp))
        Text(
            text = if (isVideo) "Video" else "Voice",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun CallActionButton(
    background: Color,
    iconTint: Color,
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
) {
    // Clip is applied before background and clickable, so both the fill and the press ripple are
    // drawn as a 78dp circle.
    Box(
        modifier = Modifier
            .size(78.dp)
            .clip(CircleShape)
            .background(background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Only this icon carries the content description, which gives an otherwise textless button
        // its accessible label.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(34.dp),
            tint = iconTint,
        )
    }
}
