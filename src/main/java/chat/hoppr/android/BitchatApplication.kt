/*
 * Sets up app-wide components once when the process starts, then launches the mesh foreground
 * service. onCreate hands the Application context to each component in a fixed order and ends with
 * the service start. Most steps sit in their own try block that drops any exception, so one
 * failing component still lets the later ones run. The relay directory and theme steps are not
 * wrapped, so an exception there stops onCreate.
 */
package chat.hoppr.android

import android.app.Application
import chat.hoppr.android.favorites.FavoritesPersistenceService
import chat.hoppr.android.net.ArtiTorManager
import chat.hoppr.android.nostr.GeohashAliasRegistry
import chat.hoppr.android.nostr.GeohashConversationRegistry
import chat.hoppr.android.nostr.LocationNotesInitializer
import chat.hoppr.android.nostr.NostrIdentityBridge
import chat.hoppr.android.nostr.RelayDirectory
import chat.hoppr.android.service.MeshForegroundService
import chat.hoppr.android.service.MeshServicePreferences
import chat.hoppr.android.ui.debug.DebugPreferenceManager
import chat.hoppr.android.ui.theme.ThemePreferenceManager

class BitchatApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        
        // Initialize the Tor manager with the application
        try {
            val tor = ArtiTorManager.getInstance()
            tor.init(this)
        } catch (e: Exception) {}

        // Initialize relay directory
        RelayDirectory.initialize(this)
        
        // Initialize location notes
        try {
            LocationNotesInitializer.initialize(this)
        } catch (e: Exception) {}

        // Initialize FavoritesPersistenceService
        try {
            FavoritesPersistenceService.initialize(this)
        } catch (e: Exception) {}

        // Initialize Nostr identity bridge
        try {
            // The returned identity is discarded, so this call is made at startup only for its
            // effects.
            NostrIdentityBridge.getCurrentNostrIdentity(this)
        } catch (e: Exception) {}

        // Initialize theme preference manager
        ThemePreferenceManager.init(this)

        // Initialize debug preferences
        try {
            DebugPreferenceManager.init(this)
        } catch (e: Exception) {}

        // Initialize geohash alias/conversation registries
        try {
            GeohashAliasRegistry.initialize(this)
            // These two share one try block, so a failure in the alias registry skips the
            // conversation registry too.
            GeohashConversationRegistry.initialize(this)
        } catch (e: Exception) {}
        
        // Initialize mesh service preferences
        try {
            MeshServicePreferences.init(this)
        } catch (e: Exception) {}
        
        // Start the mesh foreground service
        try {
            // The service is started last, after every component above has been given the context.
            MeshForegroundService.start(this)
        } catch (e: Exception) {}
    }
}
