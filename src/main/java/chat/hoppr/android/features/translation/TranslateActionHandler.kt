package chat.hoppr.android.features.translation

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import kotlin.coroutines.cancellation.CancellationException

/**
 * Keys for persisting/restoring [TranslationUiState] across
 * [rememberSaveable] save-restore.
 */
private const val KEY_REQUESTED = "requested"
private const val KEY_KIND = "kind"
private const val KEY_TEXT = "text"
private const val KEY_SRC = "src"
private const val KEY_REASON = "reason"

/**
 * Bundle-backed [Saver] for [TranslationUiState]. Persists whether a
 * translation has been [TranslationUiState.requested] and the
 * [TranslationOutcome] itself, so it survives config changes and
 * process death.
 *
 * [TranslationUiState.inFlight] is not persisted.
 */
private val TranslationUiStateSaver: Saver<TranslationUiState, Bundle> =
    Saver(
        save = { state ->
            Bundle().apply {
                putBoolean(KEY_REQUESTED, state.requested)
                when (val outcome = state.outcome) {
                    is TranslationOutcome.Translated -> {
                        putString(KEY_KIND, "translated")
                        putString(KEY_TEXT, outcome.text)
                        putString(KEY_SRC, outcome.sourceLang)
                    }
                    is TranslationOutcome.Unavailable -> {
                        putString(KEY_KIND, "unavailable")
                        putString(KEY_REASON, outcome.reason)
                    }
                    is TranslationOutcome.Error -> {
                        putString(KEY_KIND, "error")
                        putString(KEY_REASON, outcome.message)
                    }
                    // A null outcome is stored as "none". Restore maps that, or any unknown kind,
                    // back to null.
                    null -> {
                        putString(KEY_KIND, "none")
                    }
                }
            }
        },
        restore = { saved ->
            val outcome = when (saved.getString(KEY_KIND)) {
                "translated" -> TranslationOutcome.Translated(
                    saved.getString(KEY_TEXT).orEmpty(),
                    saved.getString(KEY_SRC),
                )
                "unavailable" -> TranslationOutcome.Unavailable(saved.getString(KEY_REASON).orEmpty())
                "error" -> TranslationOutcome.Error(saved.getString(KEY_REASON).orEmpty())
                else -> null
            }
            TranslationUiState(
                initial = outcome,
                initialRequested = saved.getBoolean(KEY_REQUESTED, false),
            )
        },
    )

/**
 * Create + remember a [TranslationUiState] that survives config changes
 * and process death via [rememberSaveable]. Resets when [key] changes
 * (e.g. per message id) so translated state is scoped to one message.
 */
@Composable
fun rememberTranslationState(key: Any?): TranslationUiState =
    rememberSaveable(key, saver = TranslationUiStateSaver) { TranslationUiState() }

/**
 * Composition-scoped side effect: when [TranslationUiState.requested] is
 * true, no outcome has settled yet and nothing is in flight, runs one
 * translation via [TranslationService.translate], publishing to
 * [TranslationUiState.outcome] and then clearing [TranslationUiState.inFlight].
 *
 * The effect re-keys on [TranslationUiState.requested], [text] and
 * [targetLang]; the guard at the top of the effect body skips settled states.
 */
@Composable
fun TranslationLauncher(
    state: TranslationUiState,
    text: String,
    targetLang: String? = null,
) {
    val snapshotText = remember(text) { text }
    LaunchedEffect(state.requested, snapshotText, targetLang) {
        // Once an outcome is set, changes to the text or targetLang no longer re-translate. Only a
        // new key passed to rememberTranslationState resets the state.
        if (!state.requested || state.outcome != null || state.inFlight) return@LaunchedEffect
        // inFlight is not saved. A state restored with requested true and no outcome therefore
        // translates again.
        state.inFlight = true
        // Any failure becomes an Error outcome instead of propagating. A cancellation leaves no
        // outcome, so the restarted effect translates the new text or target.
        try {
            state.outcome = TranslationService.translate(snapshotText, targetLang)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // A throwable without a message still yields a non-null Error reason.
            state.outcome = TranslationOutcome.Error(t.message ?: "translate failed")
        } finally {
            // Cleared on every exit path, including a thrown failure.
            state.inFlight = false
        }
    }
}

/**
 * Convenience: request translation for the held state. Just flips the
 * state flag; [TranslationLauncher] does the actual work.
 */
fun MutableState<TranslationUiState>.requestTranslation() {
    // Mutates the held object in place. The MutableState value itself is never reassigned.
    value.requested = true
}

/**
 * Convenience: request translation for [TranslationUiState]. Just flips
 * the state flag; [TranslationLauncher] does the actual work.
 */
fun TranslationUiState.requestTranslation() {
    requested = true
}
