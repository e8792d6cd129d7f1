/*
 * Bridges a reflectively built SdpObserver proxy to the coroutine suspended in
 * PeerConnectionWrapper.awaitSdp. On onCreateSuccess it reads the description's SDP text, sets
 * that description as local with a no-op observer, then resumes with the text. On onCreateFailure
 * it resumes with null. Any other callback does nothing.
 */
package chat.hoppr.android.calls

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Dynamic-proxy SdpObserver handler: on a created description, applies it as
 * the local description and resumes with its SDP; on failure resumes with null.
 */
internal class SdpObserverHandler(
    private val sdpCls: Class<*>,
    private val obsCls: Class<*>,
    private val wrapper: PeerConnectionWrapper,
    private val cont: CancellableContinuation<String?>,
) : InvocationHandler {
    override fun invoke(o: Any?, m: Method, args: Array<out Any?>?): Any? {
        if (m.name == "onCreateSuccess" && args != null && args.isNotEmpty()) {
            val desc = args[0]
            val sdp = sdpCls.getField("description").get(desc) as? String
            val nullObserver = Proxy.newProxyInstance(
                obsCls.classLoader,
                arrayOf(obsCls),
                NoOpInvocationHandler,
            )
            // The description is applied locally before resuming, so the caller gets SDP that is
            // already the local description.
            wrapper.peerConnection!!.javaClass
                .getMethod("setLocalDescription", obsCls, sdpCls)
                .invoke(wrapper.peerConnection, nullObserver, desc)
            // The isActive check skips resuming a cancelled or already resumed continuation, since
            // a second resume throws.
            if (cont.isActive) cont.resume(sdp)
        } else if (m.name == "onCreateFailure" && cont.isActive) {
            cont.resume(null)
        }
        // SdpObserver callbacks return void, so null is returned for every method.
        return null
    }
}
