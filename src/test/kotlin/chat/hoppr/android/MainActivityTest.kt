/*
 * Drives MainActivity under Robolectric through four behaviours. First, PIN enrollment and the
 * primary, duress and invalid unlocks across relaunches. Second, stealth mode hiding the launcher
 * entry, the menu and notifications until the right passphrase. Third, the privacy shield's
 * FLAG_SECURE, and fourth, the screenshot banner. Each test installs the fake keystore first and
 * finds text fields by their set-text action in tree order. The tests rely on stored state
 * carrying over between ActivityScenario launches within one test.
 */
package chat.hoppr.android

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.view.WindowManager
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import chat.hoppr.android.features.duress.DuressPINService
import chat.hoppr.android.features.duress.UnlockOutcome
import chat.hoppr.android.features.privacy.PrivacyShieldController
import chat.hoppr.android.features.stealth.StealthLauncherAlias
import chat.hoppr.android.features.stealth.StealthModeController
import fakekeystore.FakeAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Every test here runs on one fixed, tall screen size.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun keystore() = FakeAndroidKeyStore.install()

    /**
     * The index counts editable nodes in tree order, so on the enrollment screen 0 is the nickname
     * and 1 the alternate PIN.
     */
    private fun field(index: Int = 0) = compose.onAllNodes(hasSetTextAction())[index]

    /**
     * Types the PIN into the prompt's only field and presses Unlock.
     */
    private fun unlockWith(pin: String) {
        field().performTextInput(pin)
        compose.onNodeWithText("Unlock").performClick()
    }

    @Test fun pinEnrollmentThenPrimaryDuressAndInvalidUnlocks() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // From the home menu, opens enrollment: a 2-digit PIN is refused, while 4 digits are
            // accepted and then confirmed.
            compose.onNodeWithText("Privacy PIN").performClick()
            field().performTextInput("12")
            compose.onNodeWithText("Continue").performClick()
            compose.onNodeWithText("PIN must be at least 4 digits").assertExists()
            field().performTextReplacement("1234")
            compose.onNodeWithText("Continue").performClick()
            field().performTextInput("1234")
            compose.onNodeWithText("Confirm").performClick()
            // An alternate PIN equal to the primary one is refused; a different one enables the
            // alternate profile.
            field(0).performTextInput("Decoy Dan")
            field(1).performTextInput("1234")
            compose.onNodeWithText("Enable alternate profile").performClick()
            compose.onNodeWithText("The alternate PIN must differ from your Privacy PIN").assertExists()
            field(1).performTextReplacement("5678")
            compose.onNodeWithText("Enable alternate profile").performClick()
            compose.onNodeWithText("Hoppr will ask for your PIN on launch.").assertExists()
            compose.onNodeWithText("Done").performClick()
            compose.onNodeWithText("Data savings").assertExists()
        }
        // With a PIN enrolled, the next launch starts at the prompt. A wrong PIN shows the error,
        // and the alternate PIN opens the decoy view without the menu.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Enter your Privacy PIN").assertExists()
            unlockWith("0000")
            compose.onNodeWithText("Wrong PIN").assertExists()
            unlockWith("5678")
            compose.onNodeWithText("Decoy Dan").assertExists()
            compose.onNodeWithText("Mom: ok love you <3 drive safe").assertExists()
            compose.onNodeWithText("Data savings").assertDoesNotExist()
        }
        // A third launch with the primary PIN reaches the real menu.
        ActivityScenario.launch(MainActivity::class.java).use {
            unlockWith("1234")
            compose.onNodeWithText("Data savings").assertExists()
        }
        val pins = DuressPINService(app)
        // After resetAll the old PIN no longer verifies, and the next launch skips the prompt
        // because unlocked starts as not hasPrimaryEnrolled.
        pins.resetAll()
        assertEquals(UnlockOutcome.Invalid, pins.verify("1234"))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Data savings").assertExists()
        }
    }

    /**
     * Reads the enabled state of a launcher alias component.
     */
    private fun launcherAlias(name: String) = app.packageManager.getComponentEnabledSetting(ComponentName(app, name))

    /**
     * Three clicks at the root's center; the shroud answers them with its passphrase field.
     */
    private fun tripleTap() = repeat(3) { compose.onRoot().performTouchInput { click(center) } }

    @Test fun stealthModeHidesTheAppAndNotificationsUntilThePassphrase() {
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        // A notification posted before stealth starts must be gone once stealth is on.
        notifications.createNotificationChannel(NotificationChannel("chat", "Chat", NotificationManager.IMPORTANCE_DEFAULT))
        notifications.notify(7, Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.stat_notify_chat).build())
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            field().performTextInput("open sesame")
            compose.onNodeWithText("Stealth mode").performClick()
            compose.onNodeWithText("Utility").assertExists()
            // In stealth, no action bar is shown and the app's title and menu are gone.
            scenario.onActivity { assertNull(it.actionBar) }
            compose.onNodeWithText("Hoppr").assertDoesNotExist()
            compose.onNodeWithText("Data savings").assertDoesNotExist()
            // The utility alias is on and the main alias off, which swaps the launcher entry.
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, launcherAlias(StealthLauncherAlias.UTILITY_ALIAS))
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, launcherAlias(StealthLauncherAlias.MAIN_ALIAS))
            assertTrue(shadowOf(notifications).allNotifications.isEmpty())

            // A wrong passphrase leaves the shroud up; the field closes and needs another triple
            // tap.
            tripleTap()
            field().performTextInput("wrong")
            compose.onNodeWithText("Unlock").performClick()
            compose.onNodeWithText("Utility").assertExists()
            tripleTap()
            // The right passphrase returns to the menu and swaps the aliases back.
            field().performTextInput("open sesame")
            compose.onNodeWithText("Unlock").performClick()
            compose.onNodeWithText("Data savings").assertExists()
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, launcherAlias(StealthLauncherAlias.MAIN_ALIAS))
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, launcherAlias(StealthLauncherAlias.UTILITY_ALIAS))
        }
        // A passphrase that can no longer be decrypted keeps stealth mode on.
        val stealth = StealthModeController(app).apply { enter(); setPassphrase("open sesame") }
        // Overwrites every stored value of the encrypted stealth preferences except keys starting
        // with __androidx, then commits synchronously so exit sees the damaged values at once.
        val secure = app.getSharedPreferences("hoppr_stealth_mode_secure", 0)
        secure.edit().apply { secure.all.keys.filterNot { it.startsWith("__androidx") }.forEach { putString(it, "AAAA") } }.commit()
        assertFalse(stealth.exit(null))
        assertTrue(stealth.isEnabled.value)
    }

    @Test fun privacyShieldSetsAndClearsFlagSecure() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            fun secure(): Boolean {
                var flags = 0
                scenario.onActivity { flags = it.window.attributes.flags }
                return flags and WindowManager.LayoutParams.FLAG_SECURE != 0
            }
            // At first launch the shield is on, so FLAG_SECURE is set.
            assertTrue(secure())
            // The shield switch is the only toggleable node. Turning it off clears the flag and
            // stores the off setting, which a new controller then reads.
            compose.onNode(isToggleable()).assertIsOn().performClick()
            assertFalse(secure())
            assertFalse(PrivacyShieldController(app).isEnabled.value)

            val shield = PrivacyShieldController(app)
            // A separate controller observes the activity: moving back to STARTED marks the screen
            // shielded, and RESUMED lifts the shield again.
            scenario.onActivity { it.lifecycle.addObserver(shield) }
            scenario.moveToState(Lifecycle.State.STARTED)
            assertTrue(shield.isShielded.value)
            scenario.moveToState(Lifecycle.State.RESUMED)
            assertFalse(shield.isShielded.value)
        }
    }

    @Test fun aNewImageShowsTheScreenshotBanner() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Screenshot captured").assertDoesNotExist()
            // A change notice for a new image row under the external images URI is what brings up
            // the banner.
            app.contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("42").build(), null)
            // waitForIdle lets the notice reach the composition before the check.
            compose.waitForIdle()
            compose.onNodeWithText("Screenshot captured").assertExists()
            // Advancing the test clock by 3.5 s after the notice hides the banner again.
            compose.mainClock.advanceTimeBy(3_500)
            compose.onNodeWithText("Screenshot captured").assertDoesNotExist()
        }
    }
}
