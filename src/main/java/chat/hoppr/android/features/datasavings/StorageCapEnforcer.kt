package chat.hoppr.android.features.datasavings

import android.content.Context
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Observe the local DB file size and emit a warning when it reaches
 * 80 % / 100 % of the configured cap.
 *
 * Emission is a [Flow] so several collectors can observe the same
 * checks. The poll reads only `File.length()`.
 */
class StorageCapEnforcer(
    private val appContext: Context,
    private val settings: DataSavingsSettings,
    private val dbFile: File = defaultDbFile(appContext),
    private val pollIntervalMs: Long = 60_000L,
) {
    /**
     * Cold flow that, once collected, polls the DB file size every
     * [pollIntervalMs] and emits a [StorageCapEvent] on each poll where
     * the ratio is at or above a threshold.
     */
    fun observe(): Flow<StorageCapEvent> = flow {
        while (true) {
            // The cap is reread on every poll, so a changed setting takes effect at the next
            // check.
            val capMB = settings.storageCapMB.value
            if (capMB > 0) {
                val currentBytes = if (dbFile.exists()) dbFile.length() else 0L
                // Sizes are truncated to whole MB, and a missing file counts as 0. With the 50 MB
                // default, 41,943,040 bytes is the first ApproachingCap reading, and 52,428,800
                // bytes emits AtCap.
                val currentMB = (currentBytes / BYTES_PER_MB).toInt()
                val ratio = if (capMB == 0) 0.0 else (currentMB.toDouble() / capMB)
                // An event is emitted on every poll while usage stays over a threshold, not only
                // when it first crosses it.
                when {
                    ratio >= 1.0 -> emit(StorageCapEvent.AtCap(currentMB, capMB))
                    ratio >= 0.80 -> emit(StorageCapEvent.ApproachingCap(currentMB, capMB))
                    else -> { /* nothing */ }
                }
            }
            // delay is a cancellation point, so cancelling the collector ends this loop.
            delay(pollIntervalMs)
        }
    }

    /**
     * One-shot reading helper for callers that just want to display the
     * current size.
     */
    fun currentDbSizeMB(): Int {
        val bytes = if (dbFile.exists()) dbFile.length() else 0L
        return (bytes / BYTES_PER_MB).toInt()
    }

    companion object {
        private const val BYTES_PER_MB: Long = 1024L * 1024L

        fun defaultDbFile(context: Context): File =
            File(context.filesDir, "hoppr/hoppr.sqlite")
    }
}
