/*
 * Checks app startup under Robolectric. After the application's startup, a mesh service has been
 * started whose notification uses the mesh channel, and a Nostr identity has been stored whose
 * public key matches its private key. Then the launcher activity, with no PIN enrolled, opens
 * straight onto the home menu and its Data savings screen. Tests run in name order, so the
 * application test comes first.
 */
package chat.hoppr.android

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import chat.hoppr.android.nostr.NostrIdentityBridge
import chat.hoppr.android.service.MeshForegroundService
import fakekeystore.FakeAndroidKeyStore
import java.math.BigInteger
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: the Application's startup steps, then the launcher activity's first screen. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AppStartTest {
    /**
     * An empty rule, since ActivityScenario launches the activity inside the test.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun applicationRunsEveryStartupStep() {
        // Getting the context yields the application Robolectric created, so its onCreate has
        // already run.
        val app = ApplicationProvider.getApplicationContext<BitchatApplication>()
        // The last step started the mesh foreground service; run it as the system would.
        val intent = shadowOf(app).nextStartedService
        assertEquals(MeshForegroundService::class.java.name, intent.component!!.className)
        // Building and creating the service runs its onCreate, which posts the foreground
        // notification checked next.
        val service = Robolectric.buildService(MeshForegroundService::class.java, intent).create().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(MeshForegroundService.CHANNEL_ID, notification.channelId)
        println("Started: ${app.javaClass.simpleName}, mesh service notification \"${notification.extras.getString("android.text")}\"")

        // onCreate stored a secp256k1 identity, and later calls return the same one.
        val stored = app.getSharedPreferences("hoppr_nostr_identity", Context.MODE_PRIVATE).getString("nostr_public_key", null)
        val identity = NostrIdentityBridge.getCurrentNostrIdentity(app)
        assertEquals(stored, identity.publicKeyHex)
        // A second call must return an equal identity rather than make a new key.
        assertEquals(identity, NostrIdentityBridge.getCurrentNostrIdentity(app))
        val curve = CustomNamedCurves.getByName("secp256k1")
        // Recomputes x from the private key, so the test fails if the stored public key does not
        // belong to it.
        val x = curve.g.multiply(BigInteger(identity.privateKeyHex, 16)).normalize().affineXCoord.toBigInteger()
        assertEquals(BigInteger(identity.publicKeyHex, 16), x)
    }

    @Test fun launcherOpensTheHome() {
        FakeAndroidKeyStore.install()
        ActivityScenario.launch(MainActivity::class.java).use {
            // Gathers the text of every node that has a Text property on the first screen.
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
                .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            println("First screen shows: ${texts.joinToString(" | ")}")
            assertTrue(texts.containsAll(listOf("Hoppr", "Data savings", "Mesh map", "Privacy shield")))
            compose.onNodeWithText("Data savings").performClick()
            compose.onNodeWithText("Low data mode").assertExists()
        }
    }
}
