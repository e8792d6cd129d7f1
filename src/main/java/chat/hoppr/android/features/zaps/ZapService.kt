/*
 * Turns Nostr zap-receipt events into deduplicated ZapReceipt records kept in memory and published
 * as a newest-first StateFlow inbox, from which per-message sat totals are summed.
 * ingestNostrEvent filters by kind, parses the bolt11 amount, takes the zapper and comment from
 * the embedded zap request with tag fallbacks, then inserts under a mutex. The registered lud16 is
 * persisted in SharedPreferences and is not read during ingestion.
 */
package chat.hoppr.android.features.zaps

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class ZapService(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("zaps", Context.MODE_PRIVATE)
    private val mutex = Mutex()
    private val byId = mutableMapOf<String, ZapReceipt>()
    private val _inbox = MutableStateFlow<List<ZapReceipt>>(emptyList())

    fun register(myLud16: String) {
        prefs.edit().putString(LUD16_KEY, myLud16).apply()
    }

    fun registeredLud16(): String? = prefs.getString(LUD16_KEY, null)

    suspend fun ingestNostrEvent(event: NostrEventLite) {
        // Only zap receipts (kind 9735) are handled.
        if (event.kind != 9735) return

        val bolt11 = event.tags.firstOrNull { it.size >= 2 && it[0] == "bolt11" }?.getOrNull(1)
            ?: return
        val amountMillisats = Bolt11AmountParser.parseMillisats(bolt11) ?: return
        // Integer division truncates millisats, so 1500 msat becomes 1 sat, and anything under
        // 1000 msat becomes 0 and is dropped by the next check.
        val amountSats = amountMillisats / 1000L
        if (amountSats <= 0L) return

        val zappedMessageId = event.tags.firstOrNull { it.size >= 2 && it[0] == "e" }?.getOrNull(1)
        val pTag = event.tags.firstOrNull { it.size >= 2 && it[0] == "P" }?.getOrNull(1)
        val description = event.tags.firstOrNull { it.size >= 2 && it[0] == "description" }?.getOrNull(1)
        val parsedZapRequest = parseZapRequest(description)

        // Zapper precedence is the zap request pubkey, then the uppercase P tag, then the receipt
        // signer's pubkey.
        val zapperPubkey = parsedZapRequest.first ?: pTag ?: event.pubkey
        val comment = parsedZapRequest.second
            ?: event.tags.firstOrNull { it.size >= 2 && it[0] == "comment" }?.getOrNull(1)

        val receipt = ZapReceipt(
            id = event.id,
            zapperPubkey = zapperPubkey,
            zappedMessageId = zappedMessageId,
            amountSats = amountSats,
            comment = comment?.takeIf { it.isNotBlank() },
            bolt11 = bolt11,
            createdAt = event.createdAt,
        )

        mutex.withLock {
            // Duplicate ids are ignored so re-delivered events never inflate totals, and this
            // return leaves ingestNostrEvent from inside the inline lock.
            if (byId.containsKey(receipt.id)) return
            byId[receipt.id] = receipt
            // Each insert rebuilds and re-sorts the whole list, so collectors receive a fresh
            // snapshot.
            _inbox.value = byId.values.sortedByDescending { it.createdAt }
        }
    }

    /**
     * Reads the current snapshot without taking the mutex, and returns 0 when no receipt matches.
     */
    fun total(messageId: String): Long {
        return _inbox.value.asSequence()
            .filter { it.zappedMessageId == messageId }
            .sumOf { it.amountSats }
    }

    fun inbox(): StateFlow<List<ZapReceipt>> = _inbox.asStateFlow()

    /**
     * Blank fields, malformed JSON or any thrown error give nulls, so the caller falls back to
     * tags.
     */
    private fun parseZapRequest(description: String?): Pair<String?, String?> {
        if (description.isNullOrBlank()) return null to null
        return try {
            val json = JSONObject(description)
            val pubkey = json.optString("pubkey").takeIf { it.isNotBlank() }
            val content = json.optString("content").takeIf { it.isNotBlank() }
            pubkey to content
        } catch (_: Throwable) {
            null to null
        }
    }

    data class NostrEventLite(
        val id: String,
        val kind: Int,
        val tags: List<List<String>>,
        val content: String,
        val createdAt: Long,
        val pubkey: String,
    )

    companion object {
        private const val LUD16_KEY = "zaps.lud16"
    }
}
