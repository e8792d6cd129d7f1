/*
 * Holds one decoy chat message as a Parcelable data class. defaults builds six ordinary-looking
 * messages, oldest first, with timestamps set at fixed offsets before the given time.
 */
package chat.hoppr.android.features.duress

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A fake chat message used as decoy sample content.
 */
@Parcelize
data class DecoySampleMessage(
    val id: String,
    val peerName: String,
    val body: String,
    val timestamp: Long,
) : Parcelable {
    companion object {
        /** Everyday-looking messages, timestamped relative to [now]. */
        fun defaults(now: Long = System.currentTimeMillis()): List<DecoySampleMessage> {
            val min = 60_000L
            val hour = 60 * min
            val day = 24 * hour
            // Offsets run from 2 days 4 hours ago down to 45 minutes ago, so passing a fixed now
            // gives repeatable timestamps.
            return listOf(
                DecoySampleMessage("decoy-1", "Mom", "don't forget your dentist appointment thursday at 3", now - 2 * day - 4 * hour),
                DecoySampleMessage("decoy-2", "Sam", "gym tomorrow? leg day 7am", now - day - 6 * hour),
                DecoySampleMessage("decoy-3", "Groceries", "oat milk, bananas, eggs, sourdough, coffee beans", now - day - 2 * hour),
                DecoySampleMessage("decoy-4", "Landlord", "plumber stopping by friday between 10-12, please be in", now - 20 * hour),
                DecoySampleMessage("decoy-5", "Alex", "movie saturday? thinking that new one at the arthouse", now - 8 * hour),
                DecoySampleMessage("decoy-6", "Mom", "ok love you <3 drive safe", now - 45 * min),
            )
        }
    }
}
