/*
 * Tests MessageDeleteService's local deletes, its handling of tombstones from peers, and the JSON
 * form of a tombstone. Each delete passes the message id, the scope, the message's author and send
 * time, and the local user. Only accepted deletes reach the onTombstoneForMedia callback, whose
 * calls are collected in a list so the tests can see which ones fired.
 */
package chat.hoppr.android.features.messagedelete

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageDeleteTest {
    private val day = 86_400_000L

    @Test fun deleteChecksAuthorAndWindowForEveryoneOnly() = runBlocking {
        val service = MessageDeleteService()
        val media = mutableListOf<String>()
        service.onTombstoneForMedia = { media += it }
        val now = System.currentTimeMillis()

        // The local user wrote the message six days ago, so deleting it for everyone is allowed.
        val t = service.delete("m1", DeleteScope.EVERYONE, "alice", now - 6 * day, "alice")!!
        assertEquals("m1", t.targetMessageId)
        assertEquals(DeleteScope.EVERYONE, service.scope("m1"))
        // A second delete of the same message gives null.
        assertNull(service.delete("m1", DeleteScope.EVERYONE, "alice", now, "alice"))
        // Deleting another author's message for everyone gives null.
        assertNull(service.delete("m2", DeleteScope.EVERYONE, "mallory", now, "alice"))
        // At eight days old the message is past the for-everyone window, which therefore ends
        // between six and eight days.
        assertNull(service.delete("m3", DeleteScope.EVERYONE, "alice", now - 8 * day, "alice"))
        // A local-only delete skips both the author and age checks.
        assertNotNull(service.delete("m3", DeleteScope.LOCAL_ONLY, "bob", now - 8 * day, "alice"))
        assertEquals(DeleteScope.LOCAL_ONLY, service.scope("m3"))
        // Only the two accepted deletes reached the media callback.
        assertEquals(listOf("m1", "m3"), media)
    }

    @Test fun remoteTombstonesAreVerifiedAndKeepTheirScope() = runBlocking {
        val service = MessageDeleteService()
        val media = mutableListOf<String>()
        service.onTombstoneForMedia = { media += it }
        val now = System.currentTimeMillis()
        // A tombstone whose author differs from the message's author is ignored.
        service.recordRemoteTombstone(MessageTombstone("t0", "m8", "mallory", now, DeleteScope.EVERYONE), now, "bob")
        // A tombstone for a message sent eight days ago is ignored.
        service.recordRemoteTombstone(MessageTombstone("t0", "m7", "bob", now, DeleteScope.EVERYONE), now - 8 * day, "bob")
        assertFalse(service.isDeleted("m8") || service.isDeleted("m7"))
        service.recordRemoteTombstone(MessageTombstone("t1", "m9", "bob", 1L, DeleteScope.LOCAL_ONLY), now, "bob")
        // The first accepted tombstone wins: a later everyone-scope one neither changes the scope
        // nor fires the callback again.
        service.recordRemoteTombstone(MessageTombstone("t2", "m9", "bob", 2L, DeleteScope.EVERYONE), now, "bob")
        assertTrue(service.isDeleted("m9"))
        assertEquals(DeleteScope.LOCAL_ONLY, service.scope("m9"))
        assertEquals(listOf("m9"), media)
    }

    @Test fun tombstoneJsonRoundTripsAndRejectsBadInput() {
        val t = MessageTombstone("t1", "m1", "alice", 1_700_000_000_000L, DeleteScope.LOCAL_ONLY)
        val json = MessageDeleteSerialization.toNostrContent(t)
        assertEquals(t, MessageDeleteSerialization.fromNostrContent(json))
        // Another type value, an unknown scope, missing fields and invalid JSON all give null.
        assertNull(MessageDeleteSerialization.fromNostrContent(json.replace("tombstone", "edit")))
        assertNull(MessageDeleteSerialization.fromNostrContent(json.replace("LOCAL_ONLY", "NOBODY")))
        assertNull(MessageDeleteSerialization.fromNostrContent("{\"type\":\"tombstone\",\"id\":\"t1\"}"))
        assertNull(MessageDeleteSerialization.fromNostrContent("not json"))
    }
}
