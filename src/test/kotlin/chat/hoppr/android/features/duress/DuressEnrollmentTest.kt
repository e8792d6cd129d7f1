/*
 * Checks that duress PIN enrollment keeps the first chosen PIN across a saved-instance-state
 * restore. The PIN is entered and the user continues; the composition is then torn down and
 * restored. Confirming must still compare against that PIN instead of enrolling.
 */
package chat.hoppr.android.features.duress

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import fakekeystore.FakeAndroidKeyStore
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DuressEnrollmentTest {
    @get:Rule val rule = createComposeRule()

    /**
     * The fake keystore is installed before each test, ahead of building the service.
     */
    @Before fun keystore() = FakeAndroidKeyStore.install()

    @Test fun aRestoredConfirmStepStillComparesAgainstTheChosenPin() {
        val pins = DuressPINService(ApplicationProvider.getApplicationContext())
        val restoration = StateRestorationTester(rule)
        restoration.setContent { DuressEnrollmentScreen(pins, onComplete = {}, onCancel = {}) }
        rule.onNode(hasSetTextAction()).performTextInput("1234")
        rule.onNodeWithText("Continue").performClick()
        // Recreates the composition from saved state while on the confirm step.
        restoration.emulateSavedInstanceStateRestore()
        rule.onNodeWithText("Confirm").performClick()
        // Confirming without re-entering the PIN reports a mismatch.
        rule.onNodeWithText("PINs do not match").assertExists()
        // Nothing is enrolled after the mismatch.
        assertFalse(pins.hasPrimaryEnrolled)
    }
}
