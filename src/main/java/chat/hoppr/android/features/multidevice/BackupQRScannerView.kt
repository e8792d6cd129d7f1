/*
 * Collects backup QR parts from repeated camera scans and tries to rebuild the blob after each
 * one. Parts are kept as distinct strings in the order first scanned, and the count shown is that
 * distinct count. Each scan result goes into the parts list, then into BackupQREncoder.reassemble,
 * and a non-null result goes on to onBytesReady.
 */
package chat.hoppr.android.features.multidevice

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Scans backup QR parts one at a time with the camera scanner. Once the scanned parts reassemble
 * into the whole blob, it is handed to [onBytesReady].
 */
@Composable
fun BackupQRScannerView(onBytesReady: (ByteArray) -> Unit, modifier: Modifier = Modifier) {
    var parts by remember { mutableStateOf(emptyList<String>()) }
    // Each scan result is one part; a repeated scan of the same part is kept once.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        val text = result.contents ?: return@rememberLauncherForActivityResult
        parts = (parts + text).distinct()
        // A null result hands nothing on, so scanning simply continues.
        BackupQREncoder.reassemble(parts)?.let(onBytesReady)
    }
    Column(modifier) {
        Text("Parts scanned: ${parts.size}")
        Button(onClick = {
            scanner.launch(
                ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt("Scan the next backup part")
                    .setBeepEnabled(false),
            )
        }) { Text("Scan") }
    }
}
