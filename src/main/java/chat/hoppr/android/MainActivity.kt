/*
 * Runs the app's only activity. It hooks the privacy shield, the screenshot notifier and the
 * stealth notification suppressor to the activity lifecycle, then composes one of three screens.
 * Stealth masking wins over everything, a pending PIN check comes next, and only then the home.
 * The home shows either a decoy profile or the real menu of feature screens. The screenshot banner
 * is drawn last in the same box, so it sits above whichever screen is showing. The controllers are
 * built once in onCreate and passed down, so the composables and the lifecycle observers share the
 * same instances.
 */
package chat.hoppr.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import chat.hoppr.android.features.datasavings.DataSavingsScreen
import chat.hoppr.android.features.datasavings.DataSavingsSettings
import chat.hoppr.android.features.duress.DuressEnrollmentScreen
import chat.hoppr.android.features.duress.DuressPINService
import chat.hoppr.android.features.duress.DuressProfile
import chat.hoppr.android.features.duress.UnlockOutcome
import chat.hoppr.android.features.paybond.PayBondService
import chat.hoppr.android.features.paybond.PayBondSettingsView
import chat.hoppr.android.features.privacy.PrivacyShieldController
import chat.hoppr.android.features.privacy.ScreenshotBanner
import chat.hoppr.android.features.privacy.ScreenshotNotifier
import chat.hoppr.android.features.stars.StarredListView
import chat.hoppr.android.features.stars.StarredMessageStore
import chat.hoppr.android.features.stealth.StealthLauncherAlias
import chat.hoppr.android.features.stealth.StealthModeController
import chat.hoppr.android.features.stealth.StealthNotificationSuppressor
import chat.hoppr.android.features.stealth.StealthShroud
import chat.hoppr.android.features.topology.MockTopologySnapshotProvider
import chat.hoppr.android.features.topology.TopologyScreen
import chat.hoppr.android.features.zaps.ZapInboxView
import chat.hoppr.android.features.zaps.ZapService

/**
 * Launcher activity: applies the privacy shield, watches for screenshots and stealth mode, and
 * shows the stealth shroud, the PIN prompt or the home in that order of precedence.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The shield is applied to the window before any content is set, so the first frame is
        // already covered when the shield is on.
        val shield = PrivacyShieldController(applicationContext)
        shield.applyTo(this)
        val notifier = ScreenshotNotifier(applicationContext)
        val stealth = StealthModeController(applicationContext)
        // As lifecycle observers, these three react to the activity's own state changes, with no
        // further calls from the composables below.
        lifecycle.addObserver(shield)
        lifecycle.addObserver(notifier)
        lifecycle.addObserver(StealthNotificationSuppressor(applicationContext, stealth))
        val pins = DuressPINService(applicationContext)

        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface(Modifier.fillMaxSize()) {
                    val masked by stealth.maskUI.collectAsState()
                    val lastShot by notifier.lastDetectedAt.collectAsState()
                    // With no primary PIN enrolled the app opens unlocked; otherwise the prompt
                    // shows first. Plain remember keeps unlocked and decoy only for this
                    // composition, so a recreated activity starts at the prompt again.
                    var unlocked by remember { mutableStateOf(!pins.hasPrimaryEnrolled) }
                    var decoy by remember { mutableStateOf<DuressProfile?>(null) }
                    Box(Modifier.fillMaxSize()) {
                        // The order of the branches is the precedence: while maskUI is true, the
                        // shroud hides the prompt and the home alike, even after a successful
                        // unlock.
                        when {
                            masked -> Shroud(stealth)
                            // A duress unlock passes its profile and a primary unlock passes null;
                            // both end the prompt, and Home then picks between the decoy and the
                            // real menu.
                            !unlocked -> PinPrompt(pins) { profile ->
                                decoy = profile
                                unlocked = true
                            }
                            else -> Home(shield, stealth, pins, decoy)
                        }
                        // Drawn after the screen inside the Box, the banner stacks on top, over
                        // the shroud as well.
                        ScreenshotBanner(lastAt = lastShot)
                    }
                }
            }
        }
    }

    @Composable
    private fun Shroud(stealth: StealthModeController) {
        // asking turns on the passphrase field below the shroud.
        var asking by remember { mutableStateOf(false) }
        var passphrase by remember { mutableStateOf("") }
        // exit(null) only succeeds when no passphrase is set; otherwise the passphrase is asked for.
        StealthShroud(onUnlockRequested = {
            if (stealth.exit(null)) StealthLauncherAlias.apply(applicationContext, false) else asking = true
        })
        if (asking) {
            Column(Modifier.padding(24.dp)) {
                OutlinedTextField(
                    value = passphrase,
                    onValueChange = { passphrase = it },
                    label = { Text("Exit passphrase") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                // A successful exit restores the normal launcher entry. Either way the typed text
                // is cleared and the field hidden, so a wrong passphrase needs a fresh unlock
                // request before another try.
                Button(onClick = {
                    if (stealth.exit(passphrase)) StealthLauncherAlias.apply(applicationContext, false)
                    passphrase = ""
                    asking = false
                }) { Text("Unlock") }
            }
        }
    }

    @Composable
    private fun PinPrompt(pins: DuressPINService, onUnlocked: (DuressProfile?) -> Unit) {
        var pin by remember { mutableStateOf("") }
        var error by remember { mutableStateOf<String?>(null) }
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Enter your Privacy PIN")
            // The input keeps only digits, and at most MAX_PIN_LEN of them, so pasting 12a34
            // yields 1234 before verify ever sees it.
            OutlinedTextField(
                value = pin,
                onValueChange = { pin = it.filter { c -> c.isDigit() }.take(DuressPINService.MAX_PIN_LEN) },
                label = { Text("Privacy PIN") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            error?.let { Text(it) }
            // Primary opens the real home, Duress opens the decoy profile, and Invalid stays here
            // with an error. The field is emptied after every attempt, right or wrong.
            Button(onClick = {
                when (val outcome = pins.verify(pin)) {
                    UnlockOutcome.Primary -> onUnlocked(null)
                    is UnlockOutcome.Duress -> onUnlocked(outcome.profile)
                    UnlockOutcome.Invalid -> error = "Wrong PIN"
                }
                pin = ""
            }) { Text("Unlock") }
        }
    }

    @Composable
    private fun Home(
        shield: PrivacyShieldController,
        stealth: StealthModeController,
        pins: DuressPINService,
        decoy: DuressProfile?,
    ) {
        // With a decoy profile, only its nickname and canned messages are drawn and the function
        // returns, so no feature screen, setting or stealth control can be reached in that
        // session.
        if (decoy != null) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(decoy.decoyNickname, style = MaterialTheme.typography.titleLarge)
                decoy.decoyMessages.forEach { Text("${it.peerName}: ${it.body}") }
            }
            return
        }
        // screen holds the title of the open feature screen, or null for the menu. The menu titles
        // and the branch labels below must match exactly, because a title with no branch opens an
        // empty screen that only Back leaves.
        var screen by remember { mutableStateOf<String?>(null) }
        // Copied into a local so the when below can smart-cast it; a delegated property cannot be
        // smart-cast.
        val open = screen
        if (open != null) {
            // Back returns to the menu instead of finishing the activity.
            BackHandler { screen = null }
            when (open) {
                "Data savings" -> DataSavingsScreen(remember { DataSavingsSettings(applicationContext) })
                "Pay-to-reach" -> PayBondSettingsView(remember { PayBondService(applicationContext) })
                "Zaps" -> ZapInboxView(remember { ZapService(applicationContext) }.inbox())
                "Starred" -> StarredListView(remember { StarredMessageStore(applicationContext) })
                "Mesh map" -> {
                    // Each service is created in remember, so it lasts while its screen stays open
                    // and is built anew when the screen is opened again.
                    val provider = remember { MockTopologySnapshotProvider() }
                    // Leaving the map screen disposes this effect, which shuts the provider down.
                    DisposableEffect(provider) { onDispose { provider.shutdown() } }
                    TopologyScreen(provider)
                }
                "Privacy PIN" -> DuressEnrollmentScreen(pins, onComplete = { screen = null }, onCancel = { screen = null })
            }
            return
        }
        // The switch reads the shield's flow, so it follows the stored setting rather than local
        // state.
        val shielded by shield.isEnabled.collectAsState()
        var exitPassphrase by remember { mutableStateOf("") }
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Hoppr", style = MaterialTheme.typography.titleLarge)
            listOf("Data savings", "Pay-to-reach", "Zaps", "Starred", "Mesh map", "Privacy PIN").forEach { title ->
                Text(title, Modifier.fillMaxWidth().clickable { screen = title }.padding(vertical = 8.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Privacy shield", Modifier.weight(1f))
                // setEnabled stores the choice, and applyTo updates this window at once rather
                // than on the next launch.
                Switch(checked = shielded, onCheckedChange = {
                    shield.setEnabled(it)
                    shield.applyTo(this@MainActivity)
                })
            }
            OutlinedTextField(
                value = exitPassphrase,
                onValueChange = { exitPassphrase = it },
                label = { Text("Stealth exit passphrase (optional)") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            // The passphrase is stored before stealth is entered and the launcher alias is
            // swapped; the field is then cleared so the text does not stay on screen after stealth
            // is left.
            Button(onClick = {
                stealth.setPassphrase(exitPassphrase)
                stealth.enter()
                StealthLauncherAlias.apply(applicationContext, true)
                exitPassphrase = ""
            }) { Text("Stealth mode") }
        }
    }
}
