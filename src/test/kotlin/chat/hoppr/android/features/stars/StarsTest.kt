/*
 * Tests starred messages: how StarredMessage.make builds a snippet, how StarredMessageStore
 * toggles and stores entries in a file, the star button, and the starred list. The store's file is
 * read by each new instance, so fresh stores are used to prove that changes were saved. The button
 * test draws the view before and after starring to check the icon looks different. The list test
 * injects a fixed clock so relative ages are stable, then removes a row with a swipe.
 */
package chat.hoppr.android.features.stars

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.swipe
import androidx.compose.ui.platform.LocalView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class StarsTest {
    @get:Rule val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test fun snippetIsOneLineOfAtMost80Chars() {
        // Runs of spaces, tabs, CR and LF collapse to one space, and the ends are trimmed.
        assertEquals("a b c", StarredMessage.make("m", "c", null, "  a\r\n\t b   c ").snippet)
        // 100 characters are cut to 80 with no ellipsis added.
        assertEquals("x".repeat(80), StarredMessage.make("m", "c", null, "x".repeat(100)).snippet)
    }

    @Test fun storeTogglesPersistsAndSurvivesACorruptFile() {
        val store = StarredMessageStore(context)
        val entry = StarredMessage.make("m1", "chat", "General", "hello")
        // toggle returns true when it adds and false when it removes. Each change is saved at
        // once, as the fresh stores show.
        assertTrue(store.toggle(entry))
        assertTrue(StarredMessageStore(context).isStarred("m1"))
        assertFalse(store.toggle(entry))
        assertFalse(StarredMessageStore(context).isStarred("m1"))

        // Writes truncated JSON to the store's file. A new store starts empty instead of throwing,
        // and the next toggle writes a readable file again.
        File(context.filesDir, "hoppr/stars.json").writeText("[{\"messageId\":")
        val recovered = StarredMessageStore(context)
        assertTrue(recovered.all().isEmpty())
        recovered.toggle(entry)
        assertEquals(listOf(entry), StarredMessageStore(context).all())
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun starButtonTogglesAndLooksDifferentWhenStarred() {
        val store = StarredMessageStore(context)
        val entry = StarredMessage.make("m1", "chat", null, "hi")
        lateinit var view: View
        rule.setContent {
            // The host view is captured so the whole composition can be drawn to a bitmap.
            view = LocalView.current
            val starred by store.state.collectAsState()
            // The starred flag is derived from the store's state flow, so a toggle reaches the
            // button through recomposition.
            StarButton(isStarred = starred.any { it.messageId == "m1" }, onToggle = { store.toggle(entry) })
        }
        fun drawn() = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val unstarred = drawn()
        rule.onNodeWithContentDescription("Star message").performClick()
        // Drawn once the press ripple has faded.
        rule.mainClock.advanceTimeBy(1_000)
        // The drawn pixels after starring must differ from the unstarred drawing.
        assertFalse(unstarred.sameAs(drawn()))
        // The content description switches to "Unstar message" while starred, and back after the
        // second click.
        rule.onNodeWithContentDescription("Unstar message").performClick()
        rule.onNodeWithContentDescription("Star message").assertExists()
        assertFalse(store.isStarred("m1"))
    }

    @Test fun listShowsNewestFirstAndASwipeUnstars() {
        val store = StarredMessageStore(context)
        val now = 1_700_000_000_000L
        // Built directly rather than with make, so the timestamps are fixed at 7,200,000 ms (2 h)
        // and 300,000 ms (5 min) before now.
        store.toggle(StarredMessage("old", "chat", "Old chat", now - 7_200_000, "older message"))
        store.toggle(StarredMessage("new", "chat", "New chat", now - 300_000, "newer message"))
        // nowMillis pins the clock, so the ages render as "5m" and "2h".
        rule.setContent { StarredListView(store, nowMillis = { now }) }
        // Matches the two chat titles, which contain "chat", and sorts them by vertical position
        // to get the on-screen order.
        val rows = rule.onAllNodesWithText("chat", substring = true).fetchSemanticsNodes()
            .map { it.boundsInRoot.top to it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text }
            .sortedBy { it.first }.map { it.second }
        assertEquals(listOf("New chat", "Old chat"), rows)
        rule.onNodeWithText("5m").assertExists()
        rule.onNodeWithText("2h").assertExists()

        // Swipes 1000 px left from the row's centre, past its width, and the store drops that
        // entry.
        rule.onNodeWithText("newer message").performTouchInput { swipe(center, Offset(center.x - 1000f, center.y)) }
        rule.waitForIdle()
        assertEquals(listOf("old"), store.all().map { it.messageId })
        rule.onNodeWithText("newer message").assertDoesNotExist()
    }
}
