/*
 * Renders a settings screen for the bond policy held by PayBondService. It reads the service's
 * current policy as Compose state and sends every user change back through setPolicy as a copy of
 * that policy with one field changed. A switch sets isEnabled, and a slider sets minSats between
 * 100 and 10,000 in steps of 100; the slider is disabled while the policy is off. The screen keeps
 * no state of its own, so it always shows what the service's flow last emitted.
 */
package chat.hoppr.android.features.paybond

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.roundToLong

/**
 * Paybond policy toggles.
 *
 * Lets you enable/disable the "Require bond from new senders" gate and
 * tune the minimum satoshi amount a new counterparty must zap before
 * their opener reaches your inbox.
 */
@Composable
fun PayBondSettingsView(
  service: PayBondService,
  modifier: Modifier = Modifier,
) {
  // collectAsState() is called with no initial value, so currentPolicy is a StateFlow; each
  // emission recomposes this screen.
  val policy by service.currentPolicy.collectAsState()
  Column(
    modifier = modifier.fillMaxWidth().padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // weight(1f) gives the labels the leftover width, so the switch stays at the right edge and
      // long text wraps.
      Column(modifier = Modifier.weight(1f)) {
        Text(text = "Require bond from new senders", style = MaterialTheme.typography.bodyLarge)
        Text(
          text = "DMs without a zap receipt land in Requests",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall,
        )
      }
      // checked comes from policy.isEnabled, so the switch only flips once the service's flow
      // emits the updated policy.
      Switch(
        checked = policy.isEnabled,
        onCheckedChange = { newValue ->
          service.setPolicy(policy.copy(isEnabled = newValue))
        },
      )
    }

    Spacer(modifier = Modifier.height(4.dp))

    Column(modifier = Modifier.fillMaxWidth()) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
      ) {
        Text(text = "Minimum bond", style = MaterialTheme.typography.bodyLarge)
        Text(text = "${policy.minSats} sats", style = MaterialTheme.typography.bodyLarge)
      }
      // With steps = 98 the slider has 100 stops, 100 apart. Snapping example: 1,249.6 / 100
      // rounds to 12, giving 1,200; 10,040 gives 100, which is 10,000.
      Slider(
        value = policy.minSats.toFloat(),
        onValueChange = { newValue ->
          val snapped = (newValue / 100f).roundToLong() * 100L // step of 100
          val clamped = snapped.coerceIn(100L, 10_000L)
          if (clamped != policy.minSats) {
            // This runs only when the snapped value changes, so drag events within the same
            // hundred don't write to the service again.
            service.setPolicy(policy.copy(minSats = clamped))
          }
        },
        valueRange = 100f..10_000f,
        steps = 98,
        enabled = policy.isEnabled,
        colors = SliderDefaults.colors(),
      )
    }

    Text(
      text = "New contacts must attach a Lightning zap receipt of at least the minimum to " +
        "reach your inbox. Existing contacts and peers you waive are unaffected.",
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}
