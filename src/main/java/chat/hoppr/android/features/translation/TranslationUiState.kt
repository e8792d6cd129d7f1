/*
 * Holds one item's translation outcome plus request and in-progress flags as Compose state,
 * writable only within the module, so composables reading them recompose on each change.
 */
package chat.hoppr.android.features.translation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Translation state held in Compose snapshot state so readers recompose on change.
 */
class TranslationUiState(
    initial: TranslationOutcome? = null,
    initialRequested: Boolean = false,
) {
    var outcome: TranslationOutcome? by mutableStateOf(initial)
        internal set
    var requested: Boolean by mutableStateOf(initialRequested)
        internal set
    var inFlight: Boolean by mutableStateOf(false)
        internal set

    /**
     * Returns to the untranslated, idle state.
     */
    fun reset() {
        outcome = null
        requested = false
        inFlight = false
    }
}
