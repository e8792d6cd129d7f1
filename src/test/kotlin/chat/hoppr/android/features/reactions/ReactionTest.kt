/*
 * Tests ReactionService and the reaction wire formats. Remote reactions from the same author with
 * the same emoji on a message are deduplicated, with the first one recorded kept regardless of its
 * timestamp. Listing sorts by timestamp, while the flow emits additions in arrival order. addLocal
 * toggles, so a second identical call removes the reaction and returns null. The wire test covers
 * the Noise payload and the Nostr kind-7 event.
 */
package chat.hoppr.android.features.reactions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReactionTest {
    @Test fun reactionsToggleDeduplicateAndListOldestFirst() = runBlocking {
        val service = ReactionService()
        val added = mutableListOf<Reaction>()
        val job = launch(Dispatchers.Unconfined) { service.flow().collect { added += it } }
        service.recordRemote(Reaction("r2", "m1", "bob", "🔥", 2_000L))
        service.recordRemote(Reaction("r1", "m1", "carol", "👍", 1_000L))
        // r3 repeats bob's 🔥 with an earlier timestamp, yet r2, recorded first, is kept and r3 is
        // dropped.
        service.recordRemote(Reaction("r3", "m1", "bob", "🔥", 500L))
        val mine = service.addLocal("m1", "👍", "alice")!!
        // The list is ordered by timestamp: r1 at 1000, r2 at 2000, then the local reaction
        // stamped at the time it was added.
        assertEquals(listOf("r1", "r2", mine.id), service.reactions("m1").map { it.id })
        // The same emoji again from alice removes her reaction, and addLocal returns null.
        assertNull(service.addLocal("m1", "👍", "alice"))
        assertEquals(listOf("r1", "r2"), service.reactions("m1").map { it.id })
        // The flow reports only additions, in arrival order. The dropped duplicate and the removal
        // do not appear.
        assertEquals(listOf("r2", "r1", mine.id), added.map { it.id })
        job.cancel()
    }

    @Test fun wireFormats() {
        val r = Reaction("r1", "m1", "pubkey1", "🔥", 1_700_000_001_500L)
        assertEquals(r, ReactionSerialization.fromNoisePayload(ReactionSerialization.toNoisePayload(r)))
        // A payload missing the other fields decodes to null.
        assertNull(ReactionSerialization.fromNoisePayload("{\"id\":\"r1\"}".toByteArray()))

        val event = JSONObject(ReactionSerialization.toNostrKind7(r, "event1", "author1"))
        assertEquals(7, event.getInt("kind"))
        // created_at is in seconds: 1_700_000_001_500 ms divided by 1000 and truncated gives
        // 1_700_000_001.
        assertEquals(1_700_000_001L, event.getLong("created_at"))
        assertEquals("🔥", event.getString("content"))
        // Tags reference the event (e) and its author (p), plus a k tag with value "1".
        assertEquals("[[\"e\",\"event1\"],[\"p\",\"author1\"],[\"k\",\"1\"]]", event.getJSONArray("tags").toString())
    }
}
