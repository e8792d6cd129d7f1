package chat.hoppr.android.features.paybond

/**
 * Outcome of admitting an inbound DM.
 *
 * - [Admitted] — continue with normal processing.
 * - [Deferred] — the DM was not admitted; [Deferred.reason] says why.
 */
sealed class AdmissionResult {
    /**
     * As a data object it compares equal only to itself and prints its name.
     */
    data object Admitted : AdmissionResult()

    data class Deferred(
        val reason: String,
    ) : AdmissionResult()
}
