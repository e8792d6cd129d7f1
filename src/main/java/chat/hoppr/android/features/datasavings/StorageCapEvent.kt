package chat.hoppr.android.features.datasavings

/**
 * Storage usage notifications: usage is nearing the cap, or has reached it.
 */
sealed class StorageCapEvent {
    /**
     * Both fields are megabyte counts; capMB is the limit.
     */
    data class ApproachingCap(val currentMB: Int, val capMB: Int) : StorageCapEvent()
    data class AtCap(val currentMB: Int, val capMB: Int) : StorageCapEvent()
}
