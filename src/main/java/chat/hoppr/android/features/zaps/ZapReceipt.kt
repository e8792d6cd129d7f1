package chat.hoppr.android.features.zaps

/**
 * Domain model for a zap receipt.
 *
 * `zapperPubkey` is the sender of the zap.
 *
 * `zappedMessageId` is the message the zap was paid for; `null` means the
 * receipt is not anchored to a specific message.
 */
data class ZapReceipt(
    val id: String,
    val zapperPubkey: String,
    val zappedMessageId: String?,
    val amountSats: Long,
    val comment: String?,
    val bolt11: String,
    val createdAt: Long,
)
