/*
 * Lists unlock results; only the duress result carries a decoy profile.
 */
package chat.hoppr.android.features.duress

sealed class UnlockOutcome {
    object Primary : UnlockOutcome()

    data class Duress(
        val profile: DuressProfile,
    ) : UnlockOutcome()

    object Invalid : UnlockOutcome()
}
