/*
 * Tests PinnedMessageService: at most three pins per chat, repeat pins returning the existing
 * record, storage that survives a new instance, and a flow of pin and unpin events. Local pins
 * past the limit throw, while remote pins evict the oldest instead. The last test checks the Nostr
 * JSON form of a pin action. Each test collects events on an Unconfined coroutine so that
 * emissions are captured as they happen.
 */
package chat.hoppr.android.features.pins

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinnedMessageServiceTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test fun pinsAreLimitedPersistedAndAnnounced() = runBlocking {
        val service = PinnedMessageService(context)
        val events = mutableListOf<PinEvent>()
        // An Unconfined collector runs inline as soon as each event is emitted, so the list is
        // complete right after each call without waiting.
        val job = launch(Dispatchers.Unconfined) { service.events().collect { events += it } }
        val first = service.pin("chat", "m1", "alice")
        // Pinning the same message again returns the same record and emits no second event, as the
        // three-item Pinned list below shows.
        assertEquals(first, service.pin("chat", "m1", "alice"))
        service.pin("chat", "m2", "alice")
        service.pin("chat", "m3", "alice")
        // pin suspends, so it needs runBlocking inside the assertThrows lambda. A fourth local pin
        // throws LimitReached instead of evicting.
        assertThrows(PinError.LimitReached::class.java) { runBlocking { service.pin("chat", "m4", "alice") } }
        service.unpin("chat", "m1")

        val reopened = PinnedMessageService(context)
        // After m1 is removed, the remaining pins are renumbered from 0 and stored that way.
        assertEquals(listOf("m2" to 0, "m3" to 1), reopened.pinned("chat").map { it.messageId to it.order })
        assertEquals(listOf("m1", "m2", "m3"), events.filterIsInstance<PinEvent.Pinned>().map { it.record.messageId })
        assertEquals(PinEvent.Unpinned("chat", "m1"), events.last())
        job.cancel()
    }

    @Test fun aFourthRemotePinEvictsTheOldest() = runBlocking {
        val service = PinnedMessageService(context)
        val events = mutableListOf<PinEvent>()
        val job = launch(Dispatchers.Unconfined) { service.events().collect { events += it } }
        // Four remote pins to a three-pin chat: m1, the oldest, is evicted.
        for (i in 1..4) service.recordRemote(PinnedMessageRecord("p$i", "chat", "m$i", "bob", 1000L * i, i - 1))
        // A repeat of the p4 record is ignored and emits nothing.
        service.recordRemote(PinnedMessageRecord("p4", "chat", "m4", "bob", 4000L, 3))
        assertEquals(listOf("m2", "m3", "m4"), service.pinned("chat").map { it.messageId })
        // Events run Pinned p1, p2, p3, then Unpinned m1, then Pinned p4, so the eviction is
        // announced before the new pin. The duplicate adds no sixth event.
        assertEquals(PinEvent.Unpinned("chat", "m1"), events[3])
        assertEquals(5, events.size)
        service.recordRemoteUnpin("chat", "m3")
        assertEquals(listOf("m2", "m4"), service.pinned("chat").map { it.messageId })
        job.cancel()
    }

    @Test fun pinJsonRoundTripsAndRejectsUnknownActions() {
        val record = PinnedMessageRecord("p1", "chat", "m1", "alice", 1_700_000_000_000L, 2)
        val json = PinSerialization.toNostrContent(record, PinSerialization.PinAction.UNPIN)
        assertEquals(PinSerialization.Decoded(PinSerialization.PinAction.UNPIN, record), PinSerialization.fromNostrContent(json))
        // An unknown action name makes decoding return null.
        assertNull(PinSerialization.fromNostrContent(json.replace("\"unpin\"", "\"star\"")))
        // A record missing its other fields also decodes to null.
        assertNull(PinSerialization.fromNostrContent("{\"action\":\"pin\",\"id\":\"p1\"}"))
        // LimitReached is a single object, so the thrown instance is the same one.
        assertSame(PinError.LimitReached, runCatching { throw PinError.LimitReached }.exceptionOrNull())
    }
}
