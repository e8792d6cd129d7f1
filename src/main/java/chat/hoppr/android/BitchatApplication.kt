package chat.hoppr.android

import android.app.Application
import chat.hoppr.android.favorites.FavoritesPersistenceService

class BitchatApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        
        // Initialize the Tor manager with the application
        try {
            // Each wrapped step swallows its exception so later steps still run. The relay
            // directory and theme steps are not wrapped, so a throw there ends onCreate early.
            val tor = chat.hoppr.android.net.ArtiTorManager.getInstance()
            tor.init(this)
        } catch (e: Exception) {}

        // Initialize relay directory
        chat.hoppr.android.nostr.RelayDirectory.initialize(this)
        
        // Initialize location notes
        try {
            chat.hoppr.android.nostr.LocationNotesInitializer.initialize(this)
        } catch (e: Exception) {}

        // Initialize FavoritesPersistenceService
        try {
            FavoritesPersistenceService.initialize(this)
        } catch (e: Exception) {}

        // Initialize Nostr identity bridge
        try {
            // The returned identity is discarded, so this call is made only for its side effects
            // at startup.
            chat.hoppr.android.nostr.NostrIdentityBridge.getCurrentNostrIdentity(this)
        } catch (e: Exception) {}

        // Initialize theme preference manager
        chat.hoppr.android.ui.theme.ThemePreferenceManager.init(this)

        // Initialize debug preferences
        try {
            chat.hoppr.android.ui.debug.DebugPreferenceManager.init(this)
        } catch (e: Exception) {}

        // Initialize geohash alias/conversation registries
        try {
            chat.hoppr.android.nostr.GeohashAliasRegistry.initialize(this)
            chat.hoppr.android.nostr.GeohashConversationRegistry.initialize(this)
        } catch (e: Exception) {}
        
        // Initialize mesh service preferences
        try {
            chat.hoppr.android.service.MeshServicePreferences.init(this)
        } catch (e: Exception) {}
        
        // Start the mesh foreground service
        try {
            // This runs last, so every init call above has already been made when the service
            // starts.
            chat.hoppr.android.service.MeshForegroundService.start(this)
        } catch (e: Exception) {}
    }
}
