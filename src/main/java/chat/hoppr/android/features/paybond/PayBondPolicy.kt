package chat.hoppr.android.features.paybond

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * User-configurable policy for the inbound "Pay-to-Reach" (bond) gate,
 * stored as JSON in SharedPreferences.
 *
 * @param minSats        Minimum bond amount in sats. Default: 1000.
 * @param waivedPeers    Sender pubkeys exempt from the bond requirement.
 * @param isEnabled      Whether the gate is on. Default: false (gate OFF).
 * @param updatedAt      Epoch millis of the last update.
 */
data class PayBondPolicy(
    val minSats: Long = 1_000L,
    val waivedPeers: Set<String> = emptySet(),
    val isEnabled: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis(),
) {
    companion object {
        private const val PREFS_NAME = "payBond.policy"
        private const val KEY_JSON = "policy_json"

        fun load(context: Context): PayBondPolicy {
            // No stored policy means defaults, so the gate starts off.
            val json = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_JSON, null)
                ?: return PayBondPolicy()
            return try {
                val obj = JSONObject(json)
                val waived = mutableSetOf<String>()
                // A missing waivedPeers array reads as no exempt senders.
                val arr = obj.optJSONArray("waivedPeers") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    arr.optString(i, null)?.let { waived.add(it) }
                }
                // Each missing field takes its default; updatedAt falls back to the load time.
                PayBondPolicy(
                    minSats = obj.optLong("minSats", 1_000L),
                    waivedPeers = waived,
                    isEnabled = obj.optBoolean("isEnabled", false),
                    updatedAt = obj.optLong("updatedAt", System.currentTimeMillis()),
                )
            } catch (_: Exception) {
                // Unreadable JSON discards the whole stored policy and turns the gate off.
                PayBondPolicy()
            }
        }

        /**
         * apply() writes to disk asynchronously, but a later load in the same process sees the new
         * value at once.
         */
        fun save(context: Context, policy: PayBondPolicy) {
            context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(
                    KEY_JSON,
                    JSONObject()
                        .apply {
                            put("minSats", policy.minSats)
                            put("isEnabled", policy.isEnabled)
                            put("updatedAt", policy.updatedAt)
                            // Stored as an array and read back into a set, so order is not kept.
                            put("waivedPeers", JSONArray(policy.waivedPeers.toList()))
                        }.toString(),
                )
                .apply()
        }
    }
}
