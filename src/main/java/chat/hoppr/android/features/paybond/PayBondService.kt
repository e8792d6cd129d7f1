package chat.hoppr.android.features.paybond

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the current chat-bond admission policy and persists every change to it.
 */
class PayBondService(private val appContext: Context) {

    /**
     * Loaded once here; after that, storage and the flow change together only through this class's
     * mutators.
     */
    private val _currentPolicy = MutableStateFlow(PayBondPolicy.load(appContext))

    /** Current policy. Updates propagate live to collectors. */
    val currentPolicy: StateFlow<PayBondPolicy> = _currentPolicy.asStateFlow()

    /** Sets a new policy + persists. The new policy governs future incoming DMs. */
    fun setPolicy(policy: PayBondPolicy) {
        // Any updatedAt the caller set is replaced with the current time.
        val stamped = policy.copy(updatedAt = System.currentTimeMillis())
        // Saved before publishing, so if saving throws, collectors keep the old policy.
        PayBondPolicy.save(appContext, stamped)
        _currentPolicy.value = stamped
    }

    /**
     * Admission decision for an incoming DM. Waived peers and a disabled policy are always
     * admitted; otherwise the attached bond (none counts as 0) must reach the policy minimum,
     * or the message is [AdmissionResult.Deferred] with the reason.
     */
    fun admit(senderPubkey: String, attachedBondSats: Long?): AdmissionResult {
        val policy = _currentPolicy.value
        // Waived peers pass even when the policy is enabled and they attach nothing.
        if (senderPubkey in policy.waivedPeers) return AdmissionResult.Admitted
        if (!policy.isEnabled) return AdmissionResult.Admitted
        // Example: minSats 100 and no bond gives Deferred("Bond of 100 sats required; attached
        // 0").
        val sats = attachedBondSats ?: 0L
        return if (sats >= policy.minSats) {
            AdmissionResult.Admitted
        } else {
            AdmissionResult.Deferred("Bond of ${policy.minSats} sats required; attached $sats")
        }
    }

    /** Adds [pubkey] to the waived-peers allow-list (per-peer opt-out of bond requirement). */
    fun waivePeer(pubkey: String) {
        val current = _currentPolicy.value
        // An already-waived peer causes no save and no updatedAt bump.
        if (pubkey in current.waivedPeers) return
        val next = current.copy(waivedPeers = current.waivedPeers + pubkey, updatedAt = System.currentTimeMillis())
        PayBondPolicy.save(appContext, next)
        _currentPolicy.value = next
    }

    /** Removes [pubkey] from the waived-peers allow-list. */
    fun unwaivePeer(pubkey: String) {
        val current = _currentPolicy.value
        if (pubkey !in current.waivedPeers) return
        val next = current.copy(waivedPeers = current.waivedPeers - pubkey, updatedAt = System.currentTimeMillis())
        PayBondPolicy.save(appContext, next)
        _currentPolicy.value = next
    }
}
