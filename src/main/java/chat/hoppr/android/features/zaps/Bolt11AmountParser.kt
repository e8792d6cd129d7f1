package chat.hoppr.android.features.zaps

/**
 * Minimal BOLT-11 amount decoder.
 *
 * BOLT-11 invoices start with `lnbc` (mainnet) followed by an amount field
 * before the literal `1` separator. Units:
 *   - none: BTC
 *   - m: milli-BTC
 *   - u: micro-BTC
 *   - n: nano-BTC
 *   - p: pico-BTC
 *
 * We only decode mainnet `lnbc...` invoices. Returns millisats, or null
 * when the prefix / amount aren't parseable (zero-amount invoices, test
 * networks, malformed input).
 */
object Bolt11AmountParser {

    private const val MSAT_PER_BTC = 100_000_000_000L  // 1e11

    @Suppress("ReturnCount")
    fun parseMillisats(bolt11: String): Long? {
        if (bolt11.length < 5) return null
        // Lowercased so that uppercase invoices, as often found in QR codes, match the prefix and
        // unit letters.
        val lower = bolt11.lowercase()
        if (!lower.startsWith("lnbc")) return null
        val sepIdx = lower.lastIndexOf('1')
        if (sepIdx < 4) return null
        val amtPart = lower.substring(4, sepIdx)
        if (amtPart.isEmpty()) return null

        val last = amtPart.last()
        val numStr: String
        // ' ' marks an amount without a unit suffix (whole BTC).
        val unit: Char
        if (last.isDigit()) {
            numStr = amtPart
            unit = ' '
        } else {
            numStr = amtPart.substring(0, amtPart.length - 1)
            unit = last
        }
        // Rejects a bare unit such as "lnbcm1..." and any other non-digit left in the number.
        if (numStr.isEmpty() || numStr.any { !it.isDigit() }) return null
        val n = numStr.toLongOrNull() ?: return null

        // Example: "2500u" gives 2500 * 100_000 = 250_000_000 msat.
        return when (unit) {
            ' ' -> n * MSAT_PER_BTC
            'm' -> n * (MSAT_PER_BTC / 1_000)
            'u' -> n * (MSAT_PER_BTC / 1_000_000)
            'n' -> n * (MSAT_PER_BTC / 1_000_000_000)
            'p' ->
                if (n % 10L != 0L) {
                    // One msat is 10 pico-BTC, so 25p is rejected and 250p gives 25 msat.
                    null // sub-msat — reject
                } else {
                    n / 10
                }
            else -> null
        }
    }
}
