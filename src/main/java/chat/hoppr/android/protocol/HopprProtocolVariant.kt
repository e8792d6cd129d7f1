package chat.hoppr.android.protocol

/**
 * The protocol a peer speaks: Hoppr's own, or the public one it interoperates with.
 */
enum class HopprProtocolVariant { HOPPR, BITCHAT }
