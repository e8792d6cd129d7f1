/*
 * Renders the call UI composables under Robolectric and drives them through Compose test
 * semantics. The incoming-call screen is checked for what it displays and for which callback each
 * button fires. The video call button is checked for its tap and long-press paths. Callback
 * arguments are recorded in a list so their order can be asserted.
 */
package chat.hoppr.android.calls

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import chat.hoppr.android.features.composer.VideoCallButton
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallScreensTest {
    @get:Rule val rule = createComposeRule()

    @Test fun incomingCallShowsTheCallerAndCallsBack() {
        val events = mutableListOf<String>()
        rule.setContent {
            IncomingCallScreen(
                IncomingCallUiState("Alice", "ab12cd", isVideo = false),
                onAccept = { events += "accept" },
                onReject = { events += "reject" },
            )
        }
        rule.onNodeWithText("Alice").assertExists()
        // The lower-case code passed in the state is displayed upper-cased.
        rule.onNodeWithText("AB12CD").assertExists()
        // isVideo = false is shown as "Voice".
        rule.onNodeWithText("Voice").assertExists()
        rule.onNodeWithContentDescription("Reject call").performClick()
        rule.onNodeWithContentDescription("Accept call").performClick()
        // Clicking reject then accept records each callback exactly once, in click order.
        assertEquals(listOf("reject", "accept"), events)
    }

    @Test fun tapStartsVideoAndTheLongPressMenuStartsVoice() {
        val calls = mutableListOf<Boolean>()
        rule.setContent { VideoCallButton(enabled = true, peerDisplayName = "Bob", onStartCall = { calls += it }) }
        val button = rule.onNodeWithContentDescription("Start video call with Bob")
        button.performClick()
        button.performTouchInput { longClick() }
        rule.onNodeWithText("Voice call").performClick()
        // A tap passes true for video; the long-press menu's "Voice call" item passes false.
        assertEquals(listOf(true, false), calls)
        // Choosing an item closes the menu.
        rule.onNodeWithText("Voice call").assertDoesNotExist()
    }
}
