/*
 * Compose screens for identity backup: a mode switch sends the caller to either an export screen
 * or an import screen, and each screen is a small state machine held in `remember` state. Export
 * checks a passphrase pair with validatePassphrase, asks currentBundle for a snapshot, encrypts it
 * with BackupCrypto and hands the resulting QR chunk strings to BackupQRDisplayView. Import waits
 * for BackupQRScannerView to deliver bytes, decrypts them with the typed passphrase, shows a
 * summary, then calls onInstall and afterwards onDone. Both screens only move forward; neither
 * offers a step back.
 */
package chat.hoppr.android.features.multidevice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** Minimum passphrase length. */
private const val MIN_PASSPHRASE_LEN = 12

/**
 * Top-level enroll flow screen for identity backup.
 *
 *  - **Export** — collects the user's passphrase (twice, to catch typos),
 *    encrypts the current identity, splits it into chunks, and shows
 *    them as QR codes.
 *  - **Import** — scans QR chunks, prompts for the passphrase, decrypts,
 *    and hands the result to `onInstall`.
 *
 * The `currentBundle` lambda (Export mode only):
 * Called on the *sending* device to produce the snapshot to encrypt.
 *
 * `onInstall` (Import mode only):
 * Called with the decoded plaintext bundle.
 */
@Composable
fun BackupEnrollFlow(
    mode: BackupEnrollMode,
    currentBundle: () -> BackupBundle? = { null },
    onInstall: (BackupBundle) -> Unit = {},
    onDone: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // With the default arguments, Export always stops at the "No identity available" error because
    // currentBundle returns null, and Import's install step passes the bundle to a no-op.
    when (mode) {
        BackupEnrollMode.Export -> ExportFlow(currentBundle, onDone, modifier)
        BackupEnrollMode.Import -> ImportFlow(onInstall, onDone, modifier)
    }
}

@Composable
private fun ExportFlow(
    currentBundle: () -> BackupBundle?,
    onDone: () -> Unit,
    modifier: Modifier,
) {
    // A null chunks means the passphrase form is showing; setting it switches to the QR display.
    // Every keystroke in either field clears error, so a stale message never outlives an edit.
    var pass1 by remember { mutableStateOf("") }
    var pass2 by remember { mutableStateOf("") }
    var chunks by remember { mutableStateOf<List<String>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(modifier = modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
        // The click handler below is the only place chunks is assigned, so once the QR codes
        // appear this screen has no path back to the form.
        if (chunks == null) {
            Text("Create a passphrase to encrypt your backup.")
            Text("Minimum $MIN_PASSPHRASE_LEN characters. Write it down — nobody can recover it for you.")
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = pass1, onValueChange = { pass1 = it; error = null },
                label = { Text("Passphrase") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = pass2, onValueChange = { pass2 = it; error = null },
                label = { Text("Confirm passphrase") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            if (error != null) {
                Spacer(Modifier.height(8.dp))
                Text("Error: ${error}")
            }
            Spacer(Modifier.height(16.dp))
            // Validation runs before currentBundle is called, so an invalid pair never triggers a
            // snapshot or encryption. For example, two identical 11-character entries stop at the
            // length message.
            Button(
                onClick = {
                    val problem = validatePassphrase(pass1, pass2)
                    if (problem != null) { error = problem; return@Button }
                    val bundle = currentBundle() ?: run {
                        // The user stays on the form with both passphrases intact, so pressing the
                        // button again retries the whole sequence.
                        error = "No identity available to back up."
                        return@Button
                    }
                    val blob = BackupCrypto.encrypt(bundle, pass1)
                    chunks = BackupQREncoder.chunks(blob)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Encrypt and show QR") }
        } else {
            // The elvis operator only satisfies the type checker, because a delegated var cannot
            // be smart-cast; in this branch chunks is already non-null.
            BackupQRDisplayView(chunks = chunks ?: emptyList())
            Spacer(Modifier.height(16.dp))
            // Finishing does not reset any state here; the host decides what happens next.
            Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) {
                Text("Done")
            }
        }
    }
}

@Composable
private fun ImportFlow(
    onInstall: (BackupBundle) -> Unit,
    onDone: () -> Unit,
    modifier: Modifier,
) {
    // The stage is derived from these values. A null blob means scanning; a set blob with a null
    // decoded means passphrase entry; a set decoded means confirmation. The when below tests
    // decoded first, so the confirmation stage takes priority.
    var blob by remember { mutableStateOf<ByteArray?>(null) }
    var passphrase by remember { mutableStateOf("") }
    var decoded by remember { mutableStateOf<BackupBundle?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(modifier = modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
        when {
            decoded != null -> {
                val b = decoded ?: return@Column
                Text("Warning: this replaces your current identity.")
                Spacer(Modifier.height(8.dp))
                Text("Nickname: ${b.nickname}")
                Text("Created: ${b.createdAt}")
                Text("Chat metadata entries: ${b.chatMetadataHashes.size}")
                Spacer(Modifier.height(16.dp))
                // onInstall receives the bundle before onDone signals the end of the flow.
                Button(
                    onClick = { onInstall(b); onDone() },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Install identity and restart") }
            }
            blob == null -> {
                Text("Scan the backup QR codes from your other device.")
                Spacer(Modifier.height(12.dp))
                // Once onBytesReady sets blob, recomposition drops the scanner and shows the
                // passphrase field; it also clears any earlier error.
                BackupQRScannerView(
                    onBytesReady = { bytes -> blob = bytes; error = null },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            else -> {
                Text("Enter the backup passphrase.")
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = passphrase,
                    onValueChange = { passphrase = it; error = null },
                    label = { Text("Passphrase") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                if (error != null) {
                    Spacer(Modifier.height(8.dp))
                    Text("Error: ${error}")
                }
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = {
                        // Pulling the blob into this branch means `blob` is non-null at runtime;
                        // the elvis fallback narrows the type without an `!!`.
                        val raw = blob ?: return@Button
                        if (passphrase.length < MIN_PASSPHRASE_LEN) {
                            error = "Passphrase must be at least $MIN_PASSPHRASE_LEN characters."
                            return@Button
                        }
                        val b = BackupCrypto.decrypt(raw, passphrase) ?: run {
                            error = "Decryption failed. Wrong passphrase or corrupt scan."
                            return@Button
                        }
                        decoded = b
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Decrypt") }
            }
        }
    }
}

/**
 * Strength + correctness gate for a fresh passphrase pair.
 * Returns the user-facing error message, or `null` on success.
 */
private fun validatePassphrase(a: String, b: String): String? {
    // Length is checked before equality, so "abc" against "abd" reports the length problem. Only
    // the first entry's length is checked, because passing requires the second to be equal.
    if (a.length < MIN_PASSPHRASE_LEN) return "Passphrase must be at least $MIN_PASSPHRASE_LEN characters."
    if (a != b) return "Passphrases do not match."
    return null
}
