/*
 * Runs a four-step PIN enrollment wizard inside one composable, where the integer `step` picks
 * which panel is drawn and each button checks the current inputs before moving on. The primary PIN
 * goes to `service.enrollPrimary` only once the confirmation matches. The secondary PIN, together
 * with a freshly generated profile, goes to `service.enrollDuress` only after the step 2 checks
 * pass. If either call throws, the message is shown and the step does not change. Step 2 compares
 * against `primaryPin`, so that value is kept until both enrollments have succeeded.
 */
package chat.hoppr.android.features.duress

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.security.SecureRandom

/**
 * PIN-set flow:
 *   1. Enter primary PIN
 *   2. Confirm primary PIN (enrolls it)
 *   3. Choose a nickname and a secondary PIN that opens a separate
 *      alternate profile (enrolls it)
 *   4. Confirmation screen, from which `onComplete()` is invoked.
 */
@Composable
fun DuressEnrollmentScreen(
    service: DuressPINService,
    onComplete: () -> Unit,
    onCancel: () -> Unit,
) {
    val appContext = LocalContext.current.applicationContext
    // The step, primary PIN and nickname go into saved state, so a restored confirm or alternate
    // step still compares against the PIN chosen; the other PIN strings and the error stay in
    // memory and are empty again if the composition is recreated.
    var step by rememberSaveable { mutableStateOf(0) }
    var primaryPin by rememberSaveable { mutableStateOf("") }
    var primaryConfirm by remember { mutableStateOf("") }
    var secondaryPin by remember { mutableStateOf("") }
    var decoyNickname by rememberSaveable { mutableStateOf("") }
    // Steps 0 to 2 share this one error slot. Each successful advance clears it, but the Back
    // buttons do not, so a message from one step can still show after going back.
    var errorText by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (step) {
            0 -> {
                Text("Set your Privacy PIN")
                Spacer(Modifier.height(8.dp))
                Text("Used to unlock Hoppr. Choose 4–8 digits.")
                Spacer(Modifier.height(16.dp))
                // Input keeps only digits and is capped at `MAX_PIN_LEN`. For example, typing
                // "12a4" leaves "124", and any digits past the cap are dropped.
                OutlinedTextField(
                    value = primaryPin,
                    onValueChange = { primaryPin = it.filter { c -> c.isDigit() }.take(DuressPINService.MAX_PIN_LEN) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Privacy PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
                errorText?.let { ErrorText(it) }
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = {
                        when {
                            // Only the minimum length is checked here, because the input filter
                            // already enforces the maximum and the digit-only rule.
                            primaryPin.length < DuressPINService.MIN_PIN_LEN -> errorText = "PIN must be at least 4 digits"
                            else -> { errorText = null; step = 1 }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Continue") }
                TextButton(onClick = onCancel) { Text("Cancel") }
            }
            1 -> {
                Text("Confirm your Privacy PIN")
                Spacer(Modifier.height(16.dp))
                OutlinedTextField(
                    value = primaryConfirm,
                    onValueChange = { primaryConfirm = it.filter { c -> c.isDigit() }.take(DuressPINService.MAX_PIN_LEN) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Confirm PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
                errorText?.let { ErrorText(it) }
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = {
                        when {
                            // On a mismatch nothing is enrolled and the user stays on this step to
                            // retype.
                            primaryConfirm != primaryPin -> errorText = "PINs do not match"
                            else -> {
                                // `runCatching` turns any exception from `enrollPrimary` into the
                                // error text, using the fallback string when the message is null.
                                // The confirm field is cleared only on success, so a failed
                                // attempt keeps what was typed.
                                runCatching { service.enrollPrimary(primaryPin) }
                                    .onSuccess {
                                        errorText = null
                                        primaryConfirm = ""
                                        step = 2
                                    }
                                    .onFailure { errorText = it.message ?: "Could not save PIN" }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Confirm") }
                // Going back keeps `primaryPin` filled so it can be edited. The confirmation is
                // cleared so it must be typed again.
                TextButton(onClick = { step = 0; primaryConfirm = "" }) { Text("Back") }
            }
            2 -> {
                Text("Set an alternate Privacy PIN")
                Spacer(Modifier.height(8.dp))
                Text(
                    "This PIN opens a separate alternate profile with its own identity. " +
                        "Choose a nickname that profile will show.",
                )
                Spacer(Modifier.height(16.dp))
                OutlinedTextField(
                    value = decoyNickname,
                    onValueChange = { decoyNickname = it.take(24) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nickname") },
                    singleLine = true,
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = secondaryPin,
                    onValueChange = { secondaryPin = it.filter { c -> c.isDigit() }.take(DuressPINService.MAX_PIN_LEN) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Alternate PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
                errorText?.let { ErrorText(it) }
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = {
                        when {
                            // These checks run in order and only the first failure is shown. For
                            // example, a nickname of "  " with PIN "12" shows only the nickname
                            // message.
                            decoyNickname.isBlank() -> errorText = "Please choose a nickname"
                            secondaryPin.length < DuressPINService.MIN_PIN_LEN -> errorText = "PIN must be at least 4 digits"
                            // This comparison works only because `primaryPin` still holds the
                            // enrolled primary PIN; the step 1 success branch deliberately leaves
                            // it set.
                            secondaryPin == primaryPin -> errorText = "The alternate PIN must differ from your Privacy PIN"
                            else -> {
                                // A new profile with new random bytes is built on every press. If
                                // `enrollDuress` fails and the user retries, a different profile
                                // is sent.
                                val profile = buildSeededDecoyProfile(decoyNickname.trim())
                                runCatching { service.enrollDuress(secondaryPin, profile) }
                                    .onSuccess {
                                        // Both PIN strings are cleared only after `enrollDuress`
                                        // succeeds, so the final step holds no PIN in composition
                                        // state.
                                        primaryPin = ""
                                        secondaryPin = ""
                                        errorText = null
                                        step = 3
                                    }
                                    .onFailure { errorText = it.message ?: "Could not save alternate PIN" }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Enable alternate profile") }
                // Returning to step 1 clears the alternate PIN. Because the confirmation was
                // already cleared, it must be retyped, and confirming again calls `enrollPrimary`
                // a second time.
                TextButton(onClick = { step = 1; secondaryPin = "" }) { Text("Back") }
            }
            // This step has no Back button, so `onComplete` is the only way out. Because `step` is
            // saved state, a recreated composition returns here.
            3 -> {
                Text("Privacy PIN set")
                Spacer(Modifier.height(8.dp))
                Text("Hoppr will ask for your PIN on launch.")
                Spacer(Modifier.height(24.dp))
                Button(
                    onClick = onComplete,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Done") }
            }
        }
    }
}

/**
 * Draws an 8dp gap above a plain `Text`. Callers invoke it only when `errorText` is non-null, so
 * no gap appears when there is no error.
 */
@Composable
private fun ErrorText(text: String) {
    Spacer(Modifier.height(8.dp))
    Text(text)
}

/**
 * Builds the profile from the nickname, three independent 32-byte arrays drawn from one
 * `SecureRandom`, and `DecoySampleMessage.defaults()`. The arguments are positional, so their
 * order must match the `DuressProfile` constructor.
 */
private fun buildSeededDecoyProfile(nickname: String): DuressProfile {
    val rng = SecureRandom()
    return DuressProfile(
        nickname,
        randomBytes(rng, 32),
        randomBytes(rng, 32),
        randomBytes(rng, 32),
        DecoySampleMessage.defaults(),
    )
}

/**
 * Allocates an n-byte array and fills it in place with `rng.nextBytes`. For example, n = 32
 * returns 32 random bytes, and n = 0 returns an empty array.
 */
private fun randomBytes(rng: SecureRandom, n: Int): ByteArray {
    val out = ByteArray(n)
    rng.nextBytes(out)
    return out
}
