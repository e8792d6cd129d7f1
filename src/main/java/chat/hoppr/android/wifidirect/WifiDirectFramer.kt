/*
 * Length-prefixed framing over data streams. Each frame is a four-byte MAGIC marker, a four-byte
 * big-endian length, and then the payload, capped at MAX_FRAME, which is 16 MiB.
 */
package chat.hoppr.android.wifidirect

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException

object WifiDirectFramer {

    const val MAGIC: Int = 0x48505242
    const val MAX_FRAME: Int = 16 * 1024 * 1024

    @Throws(java.io.IOException::class)
    fun writeFrame(out: DataOutputStream, payload: ByteArray) {
        require(payload.size <= MAX_FRAME) { "frame too large: ${payload.size}" }
        out.writeInt(MAGIC)
        out.writeInt(payload.size)
        if (payload.isNotEmpty()) out.write(payload)
        out.flush()
    }

    @Throws(java.io.IOException::class)
    fun readFrame(inp: DataInputStream): ByteArray? {
        val magic = try {
            inp.readInt()
        } catch (_: EOFException) {
            return null
        }
        // A wrong marker, a bad length or a stream that ends partway all return null instead of
        // throwing, so null covers both a clean end and a corrupt frame. Other IOExceptions still
        // propagate.
        if (magic != MAGIC) return null
        val length = try {
            inp.readInt()
        } catch (_: EOFException) {
            return null
        }
        if (length < 0 || length > MAX_FRAME) return null
        // A zero length yields an empty array, which is distinct from null.
        if (length == 0) return ByteArray(0)
        val buf = ByteArray(length)
        return try {
            inp.readFully(buf)
            buf
        } catch (_: EOFException) {
            null
        }
    }
}
