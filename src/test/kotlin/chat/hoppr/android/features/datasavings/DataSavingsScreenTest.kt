/*
 * Drives the data-savings settings screen and checks that its switches and sliders write through
 * DataSavingsSettings to storage. One settings instance seeds the values, a second backs the
 * screen, and a third rereads storage after the interaction. This way the assertions see persisted
 * values rather than in-memory state. A second test checks the rule that decides when the Nostr
 * relay is used.
 */
package chat.hoppr.android.features.datasavings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataSavingsScreenTest {
    @get:Rule val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    // Switches in screen order: low data, relay fallback, 8 kHz voice, 1080p photos, strip metadata.
    private fun switch(index: Int) = rule.onAllNodes(isToggleable())[index]

    @Test fun screenShowsStoredValuesAndWritesThroughSettings() {
        DataSavingsSettings(context).apply {
            // The values are seeded through a separate instance, so the screen's instance must
            // read them from storage.
            setStripImageExif(false)
            setStorageCapMB(120)
        }
        val settings = DataSavingsSettings(context)
        rule.setContent { DataSavingsScreen(settings) }
        rule.onNodeWithText("120 MB").assertExists()
        // No auto-delete value is set, so 30 days is what the screen shows without one.
        rule.onNodeWithText("30 days").assertExists()
        switch(4).assertIsOff()
        // Low data mode starts off, and one click turns it on.
        switch(0).assertIsOff().performClick()
        switch(0).assertIsOn()

        // Sliders are found by their SetProgress action: the first sets the auto-delete days, the
        // second the storage cap.
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(200f) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(253f) }
        // Lets the writes settle before storage is read back.
        rule.waitForIdle()

        val reread = DataSavingsSettings(context)
        assertTrue(reread.lowDataMode.value)
        assertFalse(reread.stripImageExif.value)
        // The auto-delete slider snaps to whole weeks, the cap to 10 MB steps.
        assertEquals(196, reread.autoDeleteOlderThanDays.value)
        // 253 MB becomes 250.
        assertEquals(250, reread.storageCapMB.value)
        rule.onNodeWithText("196 days").assertExists()
    }

    @Test fun nostrIsUsedOnlyWithFallbackOnAndLowDataOff() {
        val settings = DataSavingsSettings(context)
        // Fresh settings use the relay, since the fallback starts on and low data mode starts off.
        assertTrue(settings.shouldUseNostr())
        settings.setLowDataMode(true)
        // Low data mode alone turns the relay off.
        assertFalse(settings.shouldUseNostr())
        settings.setLowDataMode(false)
        settings.setNostrFallbackEnabled(false)
        // Turning the fallback off does the same with low data mode off.
        assertFalse(settings.shouldUseNostr())
    }
}
