package chat.hoppr.android.wifidirect

/** Public-API discriminator for the current Wi-Fi Direct connection role. */
public enum class WifiDirectRole { UNDETERMINED, GROUP_OWNER, CLIENT }
