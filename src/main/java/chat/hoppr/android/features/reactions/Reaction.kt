package chat.hoppr.android.features.reactions

// Represents a single emoji reaction on a message
data class Reaction(
    val id: String,          // Unique reaction ID
    val messageId: String,   // ID of the message being reacted to
    val reactor: String,     // User who reacted
    val emoji: String,       // The emoji used as reaction
    val timestamp: Long      // Time the reaction was sent
)
