/*
 * Tests TranslationService and its Compose launcher. The translate helper drives the ML Kit calls
 * to completion by idling the main looper. The outcome tests cover identified and same-language
 * cases, and the reasons reported as Unavailable. The launcher tests check that a requested
 * translation runs and is restored after saved-state restoration, and that changing the text
 * during a translation leads to the new text being translated.
 */
package chat.hoppr.android.features.translation

import android.os.Looper
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TranslationTest {
    @get:Rule val rule = createComposeRule()

    /** ML Kit answers through tasks whose listeners run on the main looper, so it is run here. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun translate(text: String, target: String?): TranslationOutcome {
        // Unconfined runs translate on this thread until its first suspension. Each looper idle
        // then delivers pending task listeners, up to ten rounds. getCompleted throws if the
        // result is still not ready.
        val result = CoroutineScope(Dispatchers.Unconfined).async { TranslationService.translate(text, target) }
        repeat(10) { if (!result.isCompleted) shadowOf(Looper.getMainLooper()).idle() }
        return result.getCompleted()
    }

    @Test fun translatesIdentifiesAndCaches() {
        // The target is accepted in upper case, and the source is identified as English.
        assertEquals(TranslationOutcome.Translated("Hola amigo, buenos días", "en"), translate("Hello friend, good morning", "ES"))
        // The same request with the target in lower case is expected to return the same text with
        // a null sourceLang.
        assertEquals(TranslationOutcome.Translated("Hola amigo, buenos días", null), translate("Hello friend, good morning", "es"))
        // When the source already matches the target, the text comes back unchanged with
        // sourceLang "de".
        assertEquals(TranslationOutcome.Translated("der Hund ist gut", "de"), translate("der Hund ist gut", "de"))
    }

    @Test fun unavailableCases() {
        // Whitespace-only text counts as empty.
        assertEquals(TranslationOutcome.Unavailable("empty input"), translate("   ", "en"))
        assertEquals(TranslationOutcome.Unavailable("source language could not be identified"), translate("xqz vrk", "en"))
        // English to Japanese is reported as an unsupported pair.
        assertEquals(TranslationOutcome.Unavailable("unsupported language pair"), translate("the cat", "ja"))
    }

    @Test fun launcherRunsOneTranslationAndTheStateSurvivesRestore() {
        val restoration = StateRestorationTester(rule)
        var state: TranslationUiState? = null
        restoration.setContent {
            val s = rememberTranslationState("m1")
            state = s
            TranslationLauncher(s, "the dog and the cat", "fr")
            // Shows the outcome, or the requested flag until there is one, so both can be checked
            // by text.
            Text(s.outcome?.toString() ?: "requested=${s.requested}")
        }
        rule.onNodeWithText("requested=false").assertExists()
        // Only requesting starts the translation; composing the launcher alone does not, as the
        // initial "requested=false" shows.
        state!!.requestTranslation()
        rule.waitForIdle()
        val translated = "Translated(text=le chien et le chat, sourceLang=en)"
        rule.onNodeWithText(translated).assertExists()

        val before = state
        // Restoration builds a new state object, which must carry the requested flag and show the
        // same outcome.
        restoration.emulateSavedInstanceStateRestore()
        assertTrue(before !== state)
        assertTrue(state!!.requested)
        rule.onNodeWithText(translated).assertExists()
    }

    @Test fun aTranslationCancelledByNewTextTranslatesTheNewText() {
        var text by mutableStateOf("thanks friend")
        val state = TranslationUiState()
        rule.setContent {
            TranslationLauncher(state, text, "de")
            Text(state.outcome?.toString() ?: "none")
        }
        // With the clock manual, the first translation can be caught while it is in flight.
        rule.mainClock.autoAdvance = false
        state.requestTranslation()
        // Sends the pending state writes to the composition before the frame is advanced.
        Snapshot.sendApplyNotifications()
        rule.mainClock.advanceTimeByFrame()
        assertTrue(state.inFlight)
        // Changing the text while the first translation runs must end with the new text
        // translated, not "thanks friend".
        text = "hello dog"
        Snapshot.sendApplyNotifications()
        rule.mainClock.advanceTimeByFrame()
        rule.mainClock.autoAdvance = true
        rule.onNodeWithText("Translated(text=hallo hund, sourceLang=en)").assertExists()
    }
}
