/*
 * Reports changes to the shared image collection as timestamps in a StateFlow that a UI can
 * collect. A lifecycle owner must add this object as an observer so that onStart and onStop
 * register and unregister the ContentObserver in pairs.
 */
package chat.hoppr.android.features.privacy

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Watches MediaStore.Images.Media.EXTERNAL_CONTENT_URI and records the time of each
// change in lastDetectedAt. The observer is registered in onStart only once the
// lifecycle is at least STARTED, and removed again in onStop.
class ScreenshotNotifier(
    private val appContext: Context,
) : DefaultLifecycleObserver {

    /**
     * Holds null until the first change. Values are wall-clock milliseconds, so two changes in the
     * same millisecond give equal values, and the StateFlow does not emit the second one.
     */
    private val _lastDetectedAt = MutableStateFlow<Long?>(null)
    val lastDetectedAt: StateFlow<Long?> = _lastDetectedAt.asStateFlow()

    /**
     * The Handler uses the main Looper, so onChange runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var registered = false

    private val observer = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            // Any change under the collection counts; selfChange and uri are ignored.
            _lastDetectedAt.value = System.currentTimeMillis()
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        if (registered) return
        if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        // Descendant notifications are on, so changes to single image URIs under the collection
        // also reach onChange.
        appContext.contentResolver.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            /* notifyForDescendants = */ true,
            observer,
        )
        registered = true
    }

    override fun onStop(owner: LifecycleOwner) {
        if (!registered) return
        appContext.contentResolver.unregisterContentObserver(observer)
        // Resetting the flag lets a later onStart register the observer again.
        registered = false
    }
}
