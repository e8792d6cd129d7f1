/*
 * Tests channel summarizing. The button opens a sheet whose heuristic summary lists the longer
 * recent messages by author. HeuristicSummarizer picks messages by recency and length and clips
 * long text. ChannelSummarizer reports empty input as Unavailable and uses the heuristic backend
 * here. The last test checks how AICore's GenerativeAIException.from maps failures to exception
 * kinds.
 */
package chat.hoppr.android.features.summarize

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.ai.edge.aicore.DownloadException
import com.google.ai.edge.aicore.GenerativeAIException
import com.google.ai.edge.aicore.UnknownException
import com.google.android.gms.internal.aicore.zzav
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SummaryTest {
    @get:Rule val rule = createComposeRule()

    private val messages = listOf(
        ChatMessageLite("ann", "ok", 1_000),
        ChatMessageLite("bob", "meet at the north gate at nine, bring the spare radio batteries", 2_000),
        ChatMessageLite("cat", "k", 3_000),
        ChatMessageLite("dan", "the bridge road is closed, take the river path instead of the highway", 4_000),
        ChatMessageLite("eve", "see you all there tomorrow morning", 5_000),
    )

    @Test fun buttonOpensTheSheetWithAHeuristicSummary() {
        rule.setContent { SummarizeActionButton(providerLast30 = { messages }) }
        rule.onNodeWithText("✨").performClick()
        // The summary is computed off the main thread.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("last 5 messages • heuristic • on-device")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Summary").assertExists()
        // The one- and two-character messages from ann and cat are left out, and each remaining
        // line is a bullet with the author's name.
        rule.onNodeWithText(
            "• bob: meet at the north gate at nine, bring the spare radio batteries\n" +
                "• dan: the bridge road is closed, take the river path instead of the highway\n" +
                "• eve: see you all there tomorrow morning",
        ).assertExists()
        // The button is still present after the sheet opens.
        rule.onNodeWithText("✨").assertExists()
    }

    @Test fun heuristicPicksByRecencyAndLengthAndClips() = runBlocking {
        // "word " repeated 60 times gives 300 characters, the newest and longest message.
        val long = ChatMessageLite("zed", "word ".repeat(60), 6_000)
        val top = HeuristicSummarizer.pickTop(messages + long)
        // Three messages are picked, and bob's long but older message loses to the newer ones. The
        // result is listed in time order.
        assertEquals(listOf("dan", "eve", "zed"), top.map { it.author })
        val paragraph = HeuristicSummarizer.summarize(listOf(long), SummaryStyle.PARAGRAPH)
        // The paragraph is clipped to 145 characters in total, ending after a whole word with an
        // ellipsis.
        assertEquals(145, paragraph.length)
        assertTrue(paragraph.endsWith("word…"))
        assertEquals(SummaryOutcome.Unavailable("No messages to summarize."), ChannelSummarizer.summarize(emptyList()))
        // On a non-empty list in this environment the result is heuristic text.
        assertEquals(SummaryBackend.HEURISTIC, (ChannelSummarizer.summarize(messages) as SummaryOutcome.Text).backend)
    }

    @Test fun aiCoreFailuresMapToTheirKinds() {
        // The internal exception built with NOT_ENOUGH_DISK_SPACE becomes a DownloadException that
        // keeps that code.
        val download = GenerativeAIException.from(zzav("no space", null, 1, GenerativeAIException.ErrorCode.NOT_ENOUGH_DISK_SPACE))
        assertTrue(download is DownloadException)
        assertEquals(GenerativeAIException.ErrorCode.NOT_ENOUGH_DISK_SPACE, download.errorCode)
        // Any other throwable becomes an UnknownException with the original as its cause and the
        // code UNKNOWN.
        val other = GenerativeAIException.from(IllegalStateException("boom"))
        assertTrue(other is UnknownException && other.cause is IllegalStateException)
        assertEquals(GenerativeAIException.ErrorCode.UNKNOWN, other.errorCode)
    }
}
