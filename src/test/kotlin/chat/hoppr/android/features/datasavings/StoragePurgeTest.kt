/*
 * Tests purging messages by age and the storage-cap warnings derived from the database file size.
 * Purging runs on an in-memory list of id and timestamp pairs with a fixed clock, and the deletion
 * callback captures what is removed. The cap enforcer is pointed at a real file whose length is
 * set directly.
 */
package chat.hoppr.android.features.datasavings

import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoragePurgeTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val mb = 1024L * 1024L

    @Test fun purgeDeletesOnlyRowsOlderThanTheWindow() = runBlocking {
        val settings = DataSavingsSettings(context).apply { setAutoDeleteOlderThanDays(7) }
        val deleted = mutableListOf<String>()
        val now = 1_700_000_000_000L
        // The window is seven days in milliseconds, matching the setting above.
        val window = 7 * MessagePurgeService.MS_PER_DAY
        val rows = listOf("old" to now - window - 1, "edge" to now - window, "new" to now - 1_000, "future" to now + 1_000)
        // Only a row strictly older than now minus the window is deleted. "edge", exactly on the
        // boundary, stays, as do the recent and future rows, and the return value is the count
        // deleted.
        assertEquals(1, MessagePurgeService(settings) { deleted += it }.runPurge(rows, now))
        assertEquals(listOf("old"), deleted)
    }

    @Test fun capWarningsFollowTheDatabaseFileSize() = runTest {
        val settings = DataSavingsSettings(context).apply { setStorageCapMB(50) }
        val dbFile = StorageCapEnforcer.defaultDbFile(context)
        val enforcer = StorageCapEnforcer(context, settings)
        assertEquals(File(context.filesDir, "hoppr/hoppr.sqlite"), dbFile)
        // The directory must exist before RandomAccessFile can create the file.
        dbFile.parentFile!!.mkdirs()

        RandomAccessFile(dbFile, "rw").use { it.setLength(39 * mb) }
        // runTest skips delays, so this waits 200 s of virtual time; at 39 of 50 MB nothing is
        // emitted.
        assertNull(withTimeoutOrNull(200_000) { enforcer.observe().first() })
        RandomAccessFile(dbFile, "rw").use { it.setLength(40 * mb) }
        // At 40 of 50 MB the enforcer warns, so the threshold lies between 78% and 80% of the cap.
        assertEquals(StorageCapEvent.ApproachingCap(40, 50), enforcer.observe().first())
        // The size is reported in whole megabytes of 1024 x 1024 bytes.
        assertEquals(40, enforcer.currentDbSizeMB())
        RandomAccessFile(dbFile, "rw").use { it.setLength(50 * mb) }
        // Reaching the cap exactly gives AtCap.
        assertEquals(StorageCapEvent.AtCap(50, 50), enforcer.observe().first())
    }
}
