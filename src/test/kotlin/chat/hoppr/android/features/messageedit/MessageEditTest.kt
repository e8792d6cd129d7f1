/*
 * Tests MessageEditService's local and remote edit handling, the edited badge composable, and both
 * encodings of MessageEdit: JSON for Nostr content and a Parcel. Edits are stored per message id.
 * The latest body is the one with the highest revision index, falling back to the original body
 * the caller passes. One test reads on the main thread while another coroutine writes, to check
 * that reads stay consistent.
 */
package chat.hoppr.android.features.messageedit

import android.os.Parcel
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.parcelize.parcelableCreator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageEditTest {
    @get:Rule val rule = createComposeRule()

    @Test fun localEditsAreNumberedForTheAuthorWithinADay() = runBlocking {
        val service = MessageEditService()
        val now = System.currentTimeMillis()
        // Each accepted local edit by the author gets the next revision index, starting at 1.
        assertEquals(1, service.applyLocalEdit("m1", "one", "alice", now - 1000, "alice")!!.revisionIndex)
        assertEquals(2, service.applyLocalEdit("m1", "two", "alice", now - 1000, "alice")!!.revisionIndex)
        // Edits by anyone but the author are refused.
        assertNull(service.applyLocalEdit("m1", "x", "mallory", now, "alice"))
        // A message sent more than EDIT_WINDOW_MS ago cannot be edited.
        assertNull(service.applyLocalEdit("m2", "late", "alice", now - MessageEditService.EDIT_WINDOW_MS - 1000, "alice"))
        assertEquals("two", service.latestBody("m1", "orig"))
        assertEquals(2, service.editCount("m1"))
        // With no edits, the original body passed in is returned and editedAt is null.
        assertEquals("orig", service.latestBody("m2", "orig"))
        assertNull(service.editedAt("m2"))
    }

    @Test fun remoteEditsAreDeduplicatedAndOrdered() = runBlocking {
        val service = MessageEditService()
        val third = MessageEdit("e3", "m1", 3, "three", 300L, "bob")
        service.recordRemoteEdit(third)
        service.recordRemoteEdit(MessageEdit("e1", "m1", 1, "one", 100L, "bob"))
        // The repeated e3 is dropped, so two edits are counted.
        service.recordRemoteEdit(third)
        assertEquals(2, service.editCount("m1"))
        // The highest revision wins even though revision 1 arrived after 3, and editedAt comes
        // from that revision.
        assertEquals("three", service.latestBody("m1", "orig"))
        assertEquals(300L, service.editedAt("m1"))
    }

    @Test fun readsWhileRemoteEditsArriveSeeWholeLists() = runBlocking {
        val service = MessageEditService()
        val writer = launch(Dispatchers.Default) {
            // Edits are written from revision 3000 down, so the newest arrives first and every
            // later one is older.
            for (i in 3000 downTo 1) service.recordRemoteEdit(MessageEdit("e$i", "m1", i, "body $i", i.toLong(), "bob"))
        }
        // The main thread reads continuously while the writer runs, and no read may fail on a list
        // caught mid-update.
        while (writer.isActive) service.latestBody("m1", "orig")
        // Ordering by revision keeps 3000 as the latest despite the arrival order.
        assertEquals("body 3000", service.latestBody("m1", "orig"))
    }

    @Test fun editJsonAndParcelRoundTrip() {
        val edit = MessageEdit("e1", "m1", 2, "new body", 1_700_000_000_000L, "alice")
        assertEquals(edit, MessageEditSerialization.fromNostrContent(MessageEditSerialization.toNostrContent(edit)))
        // Missing fields and truncated JSON give null.
        assertNull(MessageEditSerialization.fromNostrContent("{\"id\":\"e1\"}"))
        assertNull(MessageEditSerialization.fromNostrContent("{"))

        val parcel = Parcel.obtain()
        edit.writeToParcel(parcel, 0)
        // Rewinds the parcel so the creator reads from the start.
        parcel.setDataPosition(0)
        assertEquals(edit, parcelableCreator<MessageEdit>().createFromParcel(parcel))
    }

    @Test fun editedBadgeShowsAndCallsBack() {
        var clicks = 0
        rule.setContent { EditedBadge(onClick = { clicks++ }) }
        rule.onNodeWithText("(edited)").performClick()
        // One click on the badge calls onClick once.
        assertEquals(1, clicks)
    }
}
