/*
 * Tests the zap feature in a Robolectric JVM: BOLT11 amount parsing, ZapService turning Nostr zap
 * receipts into inbox entries and per-message totals, the Compose inbox and badge views, and the
 * unsigned kind-0 profile event that publishes a lightning address. receipt() builds each event
 * and ingestNostrEvent takes it in. The inbox flow and total() expose the result, and the view
 * tests render that same flow through the Compose rule.
 */
package chat.hoppr.android.features.zaps

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZapsTest {
    @get:Rule val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * 64 characters, the length of a hex Nostr public key; its distinct first and last eight let
     * the view test check the shortened form aaaaaaaa…12345678.
     */
    private val zapper = "a".repeat(56) + "12345678"

    /**
     * Kind defaults to 9735, the NIP-57 zap receipt kind, and the bolt11 tag always comes first
     * with the test's tags after it; the fixed timestamp is what the inbox view's now is offset
     * from.
     */
    private fun receipt(id: String, bolt11: String, tags: List<List<String>>, kind: Int = 9735) =
        ZapService.NostrEventLite(id, kind, listOf(listOf("bolt11", bolt11)) + tags, "", 1_700_000_000L, "lnurl-server")

    @Test fun bolt11AmountsByUnit() {
        // 1 BTC is 100,000,000,000 msat, scaled by the multiplier: 2 BTC gives 200,000,000,000,
        // 25m gives 2,500,000,000, upper-case 2500u gives 250,000,000, 10n gives 1,000 and 250p
        // gives 25.
        assertEquals(200_000_000_000L, Bolt11AmountParser.parseMillisats("lnbc21pvjluez"))
        assertEquals(2_500_000_000L, Bolt11AmountParser.parseMillisats("lnbc25m1pvjluez"))
        assertEquals(250_000_000L, Bolt11AmountParser.parseMillisats("LNBC2500U1PVJLUEZ"))
        assertEquals(1_000L, Bolt11AmountParser.parseMillisats("lnbc10n1pvjluez"))
        assertEquals(25L, Bolt11AmountParser.parseMillisats("lnbc250p1pvjluez"))
        // Null for 25p (2.5 msat, not whole), the testnet prefix lntb, a multiplier without
        // digits, no amount at all, and a bare prefix.
        assertNull(Bolt11AmountParser.parseMillisats("lnbc25p1pvjluez"))
        assertNull(Bolt11AmountParser.parseMillisats("lntb2500u1pvjluez"))
        assertNull(Bolt11AmountParser.parseMillisats("lnbcm1pvjluez"))
        assertNull(Bolt11AmountParser.parseMillisats("lnbc1pvjluez"))
        assertNull(Bolt11AmountParser.parseMillisats("lnbc"))
    }

    @Test fun receiptsBecomeInboxEntriesWithTotals() = runBlocking {
        val service = ZapService(context)
        service.register("alice@getalby.com")
        // A fresh service on the same context reads the address back, so the registration outlives
        // the instance.
        assertEquals("alice@getalby.com", ZapService(context).registeredLud16())

        val request = JSONObject().put("pubkey", zapper).put("content", "great post").toString()
        // 210u is 21,000 sats; the zap request in the description tag supplies the zapper pubkey
        // and the comment.
        service.ingestNostrEvent(receipt("z1", "lnbc210u1p", listOf(listOf("e", "m1"), listOf("description", request))))
        // With no description, the zapper comes from the P tag and the comment from the comment
        // tag.
        service.ingestNostrEvent(receipt("z2", "lnbc50u1p", listOf(listOf("e", "m1"), listOf("P", "bob"), listOf("comment", "thanks"))))
        // A repeated id is dropped: z2 keeps bob and thanks, and the total below counts it once.
        service.ingestNostrEvent(receipt("z2", "lnbc50u1p", listOf(listOf("e", "m1"))))
        // 10p is 1 msat, under one sat; the asserts show it neither listed nor counted.
        service.ingestNostrEvent(receipt("z3", "lnbc10p1p", listOf(listOf("e", "m1"))))
        // Kind 1 is not a receipt and is ignored.
        service.ingestNostrEvent(receipt("z4", "lnbc50u1p", listOf(listOf("e", "m1")), kind = 1))

        val inbox = service.inbox().value
        assertEquals(listOf("z1", "z2"), inbox.map { it.id }.sorted())
        val z1 = inbox.first { it.id == "z1" }
        assertEquals(zapper to "great post", z1.zapperPubkey to z1.comment)
        assertEquals(21_000L, z1.amountSats)
        val z2 = inbox.first { it.id == "z2" }
        assertEquals("bob" to "thanks", z2.zapperPubkey to z2.comment)
        // 21,000 + 5,000 from the two receipts tagged m1; a message with none totals 0.
        assertEquals(26_000L, service.total("m1"))
        assertEquals(0L, service.total("m2"))
    }

    @Test fun inboxViewListsReceipts() {
        Locale.setDefault(Locale.US)
        val service = ZapService(context)
        runBlocking {
            val request = JSONObject().put("pubkey", zapper).put("content", "great post").toString()
            service.ingestNostrEvent(receipt("z1", "lnbc210u1p", listOf(listOf("description", request))))
        }
        // now is in seconds: 7,500 s after the receipt is two hours and five minutes, shown as 2h
        // ago, and the US locale puts the comma in 21,000.
        rule.setContent { ZapInboxView(service.inbox(), now = { 1_700_000_000L + 7_500 }) }
        rule.onNodeWithText("  21,000 sats").assertExists()
        rule.onNodeWithText("2h ago").assertExists()
        rule.onNodeWithText("from aaaaaaaa…12345678").assertExists()
        rule.onNodeWithText("great post").assertExists()
    }

    @Test fun emptyInboxAndBadges() {
        Locale.setDefault(Locale.US)
        rule.setContent {
            ZapInboxView(ZapService(context).inbox())
            ZapBadge(totalSats = 12_345)
            ZapBadge(totalSats = 0)
        }
        rule.onNodeWithText("No zaps yet.").assertExists()
        rule.onNodeWithText("12,345").assertExists()
        // A zero badge renders no text.
        rule.onNodeWithText("0").assertDoesNotExist()
    }

    @Test fun profileEventCarriesTheLightningAddress() {
        // The address arrives padded with spaces and must come out trimmed in lud16; the event has
        // kind 0 and no tags, with the profile as a JSON string in content.
        val event = JSONObject(LUD16ProfileWriter.buildUnsignedKind0Event(" alice@getalby.com ", "Alice", "hi", createdAt = 1_700_000_000L))
        assertEquals(0, event.getInt("kind"))
        assertEquals(1_700_000_000L, event.getLong("created_at"))
        assertEquals(0, event.getJSONArray("tags").length())
        val content = JSONObject(event.getString("content"))
        assertEquals("alice@getalby.com", content.getString("lud16"))
        assertEquals("Alice" to "hi", content.getString("name") to content.getString("about"))
        // An LNURL string goes to lud06 instead, and a blank one gives an empty object.
        val lnurl = LUD16ProfileWriter.buildProfileContent("LNURL1DP68GURN8GHJ7")
        assertEquals("LNURL1DP68GURN8GHJ7", lnurl.getString("lud06"))
        assertEquals(false, lnurl.has("lud16"))
        assertEquals(0, LUD16ProfileWriter.buildProfileContent("  ").length())
    }
}
