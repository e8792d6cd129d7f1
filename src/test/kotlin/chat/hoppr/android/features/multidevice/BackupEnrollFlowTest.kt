/*
 * Drives the backup enrollment screen end to end under Robolectric, in both its export and import
 * modes. The export test fills in the passphrase fields so that each validation error shows in
 * turn, then supplies an identity and pages through the three QR parts. Each part is rendered to
 * real pixels and decoded with ZXing, and the decoded strings must reassemble and decrypt back to
 * the bundle. The import test answers each scanner launch with a pre-chunked part through the
 * activity-result shadow. It then checks that a wrong passphrase is rejected before the right one
 * shows the summary and installs the identity.
 */
package chat.hoppr.android.features.multidevice

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes decorView.draw produce real pixels, which decodeShownQr needs in
 * order to read the QR image. The fixed size and density qualifiers keep the layout, and so the
 * crop bounds, the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BackupEnrollFlowTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    private val passphrase = "correct horse battery"
    /**
     * The export test expects this bundle to fill exactly three QR parts, so changing its size,
     * for example the twenty 64-hex-digit hashes, can change the part count that exportParts
     * asserts.
     */
    private val bundle = BackupBundle(
        createdAt = 1_700_000_000_000L, nickname = "alice",
        ed25519Priv = ByteArray(32) { 1 }, curve25519Priv = ByteArray(32) { 2 }, nostrPriv = ByteArray(32) { 3 },
        chatMetadataHashes = List(20) { "%064x".format(it) },
    )

    /**
     * Finds the image by its content description and draws the whole window into an ARGB bitmap.
     * It then crops that bitmap to the node's window bounds and passes the pixels to ZXing.
     * PURE_BARCODE tells the reader the image holds only the code, which is why the crop is taken
     * from the semantics bounds rather than the full window.
     */
    private fun decodeShownQr(index: Int): String {
        // Draw the window and cut out the QR image's bounds.
        val bounds = rule.onNodeWithContentDescription("Backup QR part $index").fetchSemanticsNode().boundsInWindow
        val root = rule.activity.window.decorView
        val window = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(window))
        // boundsInWindow uses the same coordinates as the decor-view bitmap. The float bounds are
        // truncated by toInt, so a fraction of a pixel can be lost at each edge.
        val bitmap = Bitmap.createBitmap(window, bounds.left.toInt(), bounds.top.toInt(), bounds.width.toInt(), bounds.height.toInt())
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    private fun exportParts(): List<String> {
        var identity: BackupBundle? = null
        // identity is read by the lambda when the button is clicked, so assigning it later changes
        // what the next click exports without any recomposition.
        rule.setContent { BackupEnrollFlow(BackupEnrollMode.Export, currentBundle = { identity }) }
        // "too short" is 9 characters, below the 12-character minimum, so the first error is about
        // length.
        rule.onNodeWithText("Passphrase").performTextInput("too short")
        rule.onNodeWithText("Encrypt and show QR").performClick()
        rule.onNodeWithText("Error: Passphrase must be at least 12 characters.").assertExists()
        // performTextReplacement replaces the field's text; performTextInput would append to "too
        // short".
        rule.onNodeWithText("Passphrase").performTextReplacement(passphrase)
        // Differs from the passphrase only in its last letter's case, so this error shows that the
        // match check is case-sensitive.
        rule.onNodeWithText("Confirm passphrase").performTextInput("correct horse batterY")
        rule.onNodeWithText("Encrypt and show QR").performClick()
        rule.onNodeWithText("Error: Passphrases do not match.").assertExists()
        rule.onNodeWithText("Confirm passphrase").performTextReplacement(passphrase)
        rule.onNodeWithText("Encrypt and show QR").performClick()
        // With both passphrase checks passing and identity still null, the only remaining error is
        // the missing identity.
        rule.onNodeWithText("Error: No identity available to back up.").assertExists()
        identity = bundle
        rule.onNodeWithText("Encrypt and show QR").performClick()

        rule.onNodeWithText("Part 1 of 3").assertExists()
        // Part 1 is shown first, and each later part is reached with Next before it is decoded.
        // The result keeps the parts in order 1 to 3.
        val parts = (1..3).map { i ->
            if (i > 1) rule.onNodeWithText("Next").performClick()
            rule.onNodeWithText("Part $i of 3").assertExists()
            decodeShownQr(i)
        }
        // Going back from part 3 must land on part 2, which checks that Previous works after
        // paging forward.
        rule.onNodeWithText("Previous").performClick()
        rule.onNodeWithText("Part 2 of 3").assertExists()
        return parts
    }

    @Test fun exportShowsQrPartsThatDecryptBackToTheBundle() {
        val parts = exportParts()
        // reassemble returns null when parts are missing or bad, and the !! turns that case into a
        // test failure.
        assertEquals(bundle, BackupCrypto.decrypt(BackupQREncoder.reassemble(parts)!!, passphrase))
    }

    @Test fun importScansThePartsAndInstallsTheBundle() {
        // Chunks with an 800-character budget, independent of whatever budget the export screen
        // uses, so the count here need not be three.
        val parts = BackupQREncoder.chunks(BackupCrypto.encrypt(bundle, passphrase), 800)
        val installed = mutableListOf<BackupBundle>()
        var done = false
        rule.setContent { BackupEnrollFlow(BackupEnrollMode.Import, onInstall = { installed += it }, onDone = { done = true }) }
        // The camera user scans the parts in any order; each scan returns as the scanner's result.
        for (part in parts.reversed()) {
            // Each Scan click must start an activity for result with the ZXing SCAN action. The
            // test answers that request itself, putting the part in the SCAN_RESULT extra, and
            // waits for idle so the UI takes in the result before the next click.
            rule.onNodeWithText("Scan").performClick()
            val shadow = shadowOf(rule.activity)
            val scan = shadow.nextStartedActivityForResult
            assertEquals("com.google.zxing.client.android.SCAN", scan.intent.action)
            shadow.receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", part))
            rule.waitForIdle()
        }
        // After the last part arrives, the screen moves from scanning to passphrase entry.
        rule.onNodeWithText("Enter the backup passphrase.").assertExists()
        rule.onNodeWithText("Passphrase").performTextInput("wrong passphrase!")
        rule.onNodeWithText("Decrypt").performClick()
        // A wrong passphrase leaves the flow on the passphrase step with this error, so the retry
        // below can use the same field.
        rule.onNodeWithText("Error: Decryption failed. Wrong passphrase or corrupt scan.").assertExists()
        rule.onNodeWithText("Passphrase").performTextReplacement(passphrase)
        rule.onNodeWithText("Decrypt").performClick()
        rule.onNodeWithText("Nickname: alice").assertExists()
        rule.onNodeWithText("Chat metadata entries: 20").assertExists()
        rule.onNodeWithText("Install identity and restart").performClick()
        // onInstall receives the decrypted bundle exactly once, and onDone is called after
        // installing.
        assertEquals(listOf(bundle), installed)
        assertEquals(true, done)
    }
}
