/*
 * Clears notifications and blocks the app's notification broadcast while the controller reports
 * Stealth Mode on, following the lifecycle it observes. ON_START attaches: a main-thread coroutine
 * cancels all shown notifications whenever isEnabled becomes true, a receiver aborts ordered
 * POST_NOTIFICATION broadcasts while suppressed, and an initial sweep runs. ON_STOP and ON_DESTROY
 * detach by cancelling the collector, unregistering the receiver and dropping the scope, so a
 * later start can attach again.
 */
package chat.hoppr.android.features.stealth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class StealthNotificationSuppressor(
    private val appContext: Context,
    private val controller: StealthModeController,
) : LifecycleEventObserver {

    private var scope: CoroutineScope? = null
    private var observerJob: Job? = null
    private var receiver: BroadcastReceiver? = null

    val isSuppressed: Boolean get() = controller.isEnabled.value

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> attach()
            Lifecycle.Event.ON_STOP -> detach()
            Lifecycle.Event.ON_DESTROY -> detach()
            else -> Unit
        }
    }

    private fun attach() {
        // A non-null scope marks an active attachment, so repeated ON_START events never register
        // a second receiver or collector.
        if (scope != null) return
        // SupervisorJob keeps one failed child from cancelling the scope. Main.immediate runs
        // collection on the main thread without redispatching when already there.
        val newScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        scope = newScope

        // Observe the on-flag and proactively cancel visible notifications on flip-on.
        observerJob = newScope.launch {
            // StateFlow delivers its current value on collect, so a state that is already true
            // triggers a cancel right away.
            controller.isEnabled.collect { enabled ->
                if (enabled) cancelAllVisibleNotifications()
            }
        }

        val filter = IntentFilter(ACTION_HOPPR_POST_NOTIFICATION)
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (!isSuppressed) return
                // Only ordered broadcasts can be aborted, so a normal broadcast still reaches
                // other receivers.
                if (isOrderedBroadcast) abortBroadcast()
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            appContext.registerReceiver(r, filter)
        }
        receiver = r

        // Initial sweep in case notifications already exist when the observer attaches.
        if (isSuppressed) cancelAllVisibleNotifications()
    }

    /**
     * Each step is null-guarded, so detaching twice, as ON_STOP followed by ON_DESTROY does, has
     * no effect the second time.
     */
    private fun detach() {
        observerJob?.cancel()
        observerJob = null
        receiver?.let {
            runCatching { appContext.unregisterReceiver(it) }
            receiver = null
        }
        scope?.cancel()
        scope = null
    }

    fun cancelAllVisibleNotifications() {
        runCatching {
            NotificationManagerCompat.from(appContext).cancelAll()
        }
    }

    companion object {
        /**
         * Action of the broadcast that this suppressor aborts (when ordered) while Stealth Mode is on.
         */
        const val ACTION_HOPPR_POST_NOTIFICATION = "chat.hoppr.android.action.POST_NOTIFICATION"
    }
}
