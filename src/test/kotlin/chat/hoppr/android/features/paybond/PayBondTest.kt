/*
 * Tests the pay-bond feature: PayBondService decides whether a peer's message is admitted from the
 * sats attached to it, under a policy with a minimum and waived peers. The policy is stored
 * through the context, so a new service, or PayBondPolicy.load, sees earlier changes. The settings
 * view writes to that same stored policy. BondAttachment carries a Lightning invoice in a message
 * payload or in Nostr tags.
 */
package chat.hoppr.android.features.paybond

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PayBondTest {
    @get:Rule val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test fun admissionFollowsThePolicyAndWaivers() {
        val service = PayBondService(context)
        // The default policy is disabled, so a peer with no bond at all is admitted.
        assertEquals(AdmissionResult.Admitted, service.admit("stranger", null))
        service.setPolicy(service.currentPolicy.value.copy(isEnabled = true, minSats = 500))
        service.waivePeer("friend")
        assertEquals(AdmissionResult.Admitted, service.admit("friend", null))
        // An attachment equal to minSats is admitted, so the minimum is inclusive.
        assertEquals(AdmissionResult.Admitted, service.admit("stranger", 500))
        // A shortfall is deferred rather than refused, with a reason naming both the required and
        // attached amounts.
        assertEquals(AdmissionResult.Deferred("Bond of 500 sats required; attached 100"), service.admit("stranger", 100))

        val reopened = PayBondService(context)
        // updatedAt is taken from the reopened value itself because its timestamp is not fixed by
        // the test. The remaining fields must match what was stored.
        assertEquals(PayBondPolicy(500, setOf("friend"), true, reopened.currentPolicy.value.updatedAt), reopened.currentPolicy.value)
        reopened.unwaivePeer("friend")
        // The unwaive is stored, so a third instance defers "friend" once its 0 sats fall below
        // 500.
        assertTrue(PayBondService(context).admit("friend", 0) is AdmissionResult.Deferred)
    }

    @Test fun settingsViewChangesTheStoredPolicy() {
        val service = PayBondService(context)
        rule.setContent { PayBondSettingsView(service) }
        // A fresh stored policy shows a 1000-sat minimum.
        rule.onNodeWithText("1000 sats").assertExists()
        // The enable switch is the only toggleable node on the screen.
        rule.onNode(isToggleable()).performClick()
        // Setting the slider to 2449 shows and stores 2400, so the value is snapped to steps of
        // 100. Because 2449 is below the 2450 midpoint, rounding and flooring agree here.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(2_449f) }
        rule.onNodeWithText("2400 sats").assertExists()
        val stored = PayBondPolicy.load(context)
        // Reads back from storage, so this checks that the view persisted both the switch and the
        // slider.
        assertEquals(true to 2_400L, stored.isEnabled to stored.minSats)
    }

    @Test fun bondTravelsInThePayloadAndTags() {
        val bolt11 = "lnbc10u1pexample"
        assertEquals(bolt11, BondAttachment.decodeBondPayload(BondAttachment.encodeBondPayload(bolt11)))
        // A valid JSON payload whose kind is not a bond gives null.
        assertNull(BondAttachment.decodeBondPayload("{\"kind\":\"zap\",\"bolt11\":\"x\"}".toByteArray()))
        // Two bytes that do not form valid JSON give null rather than an exception.
        assertNull(BondAttachment.decodeBondPayload(byteArrayOf(0x7b, 0x00)))
        // The empty bond tag is skipped and the first non-empty one wins over the later "second"
        // tag.
        val tags = listOf(listOf("p", "key"), listOf("bond", ""), BondAttachment.nostrBondTag(bolt11), listOf("bond", "second"))
        assertEquals(bolt11, BondAttachment.parseBondFromTags(tags))
        // A bond tag with no value gives null.
        assertNull(BondAttachment.parseBondFromTags(listOf(listOf("bond"))))
    }
}
