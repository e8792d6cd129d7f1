/*
 * Turns each chunk of a backup into a QR bitmap and pages through the chunks one at a time. Only
 * the chunk being shown is encoded, and the bitmap is cached by chunk list and page. Ordinary
 * recompositions reuse it, while turning to a page encodes that part again.
 */
package chat.hoppr.android.features.multidevice

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Shows the backup parts one at a time as QR codes, with "Part i of n" and previous/next.
 */
@Composable
fun BackupQRDisplayView(chunks: List<String>, modifier: Modifier = Modifier) {
    // An empty list draws nothing, which also keeps chunks[index] from failing.
    if (chunks.isEmpty()) return
    // Keyed on chunks, so a new list starts again at part one.
    var index by remember(chunks) { mutableStateOf(0) }
    val image = remember(chunks, index) { qrBitmap(chunks[index]).asImageBitmap() }
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // One pixel per module, scaled up without smoothing so the modules stay sharp.
        Image(
            bitmap = image,
            contentDescription = "Backup QR part ${index + 1}",
            modifier = Modifier.size(300.dp),
            filterQuality = FilterQuality.None,
        )
        Text("Part ${index + 1} of ${chunks.size}")
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = { index-- }, enabled = index > 0) { Text("Previous") }
            // The enabled checks keep index within 0 to size-1, so chunks[index] stays valid.
            Button(onClick = { index++ }, enabled = index < chunks.size - 1) { Text("Next") }
        }
    }
}

private fun qrBitmap(text: String): Bitmap {
    // A requested size of 0 lets ZXing return its natural size: one cell per module plus a
    // 4-module quiet zone on each side. For example, the smallest QR version gives 21 + 8 = 29
    // cells.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 4))
    // Filled row by row, as createBitmap expects: with width 29, i = 30 is x = 1, y = 1.
    val pixels = IntArray(matrix.width * matrix.height) { i ->
        if (matrix.get(i % matrix.width, i / matrix.width)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}
