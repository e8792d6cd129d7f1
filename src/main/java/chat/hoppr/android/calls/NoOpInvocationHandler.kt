package chat.hoppr.android.calls

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

/** Minimal no-op InvocationHandler for SdpObserver proxy callbacks. */
internal object NoOpInvocationHandler : InvocationHandler {
    /**
     * Used where the outcome of setLocalDescription is not needed.
     */
    override fun invoke(o: Any?, method: Method, args: Array<out Any?>?): Any? = null
}
