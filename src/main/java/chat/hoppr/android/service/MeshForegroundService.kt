/*
 * Runs as a foreground service. onCreate creates its low-importance channel, builds the ongoing
 * notification and calls startForeground, and start() launches the service through
 * startForegroundService.
 */
package chat.hoppr.android.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat

/**
 * Keeps the mesh running while the app is in the background, with an ongoing notification on its
 * own channel.
 */
class MeshForegroundService : Service() {

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists leaves that channel in place, so repeating
        // this on every create does no harm.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Mesh network", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Hoppr")
            .setContentText("Mesh network is running")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build()
        // A service started through startForegroundService must call startForeground soon after,
        // or the system stops it; calling it in onCreate meets that.
        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * START_STICKY asks the system to restart the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL_ID = "hoppr_mesh"
        const val NOTIFICATION_ID = 1001

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, MeshForegroundService::class.java))
        }
    }
}
