package chat.hoppr.android.features.multidevice

import java.io.ByteArrayOutputStream

/**
 * Chunked QR transport for a backup blob.
 *
 * A backup blob may be larger than a single QR code can hold. Rather than force one giant code, we split the blob
 * into numbered parts and render each part as its own QR; the receiver scans them in any order and reassembles.
 * Each part is self-describing so a device can tell part 3 from part 7 without ambiguity.
 *
 * Framing: each QR's string content is `HPBAK<i>/<n>:<chunk>` where `<i>` is the 1-based index, `<n>` is the total part count, and `<chunk>` is a
 * slice of the base85 text. We base85 the blob so every part is printable text.
 *
 * This is a pure encoder/decoder: it computes the part strings; rendering each to a bitmap and the UI loop are the caller's job.
 */
object BackupQREncoder {
    /** Default per-QR length budget in characters. */
    private const val DEFAULT_MAX_CHUNK = 800

    private const val PREFIX = "HPBAK"

    /** Ascii85 alphabet: the 85 printable ASCII chars from '!' to 'u'. */
    private const val ALPHABET = "!\"#\$%&'()*+,-./0123456789:;<=>?@" +
        "ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstu"

    /**
     * Index and total are digits only, so the first colon always ends the header, even though ':'
     * is also a base85 char. DOT_MATCHES_ALL lets the payload take any trailing text.
     */
    private val HEADER_REGEX = Regex("^$PREFIX(\\d+)/(\\d+):(.*)$", RegexOption.DOT_MATCHES_ALL)

    /** Split [blob] into QR part strings, each at most [maxChunkBytes] characters long including the header. */
    fun chunks(
        blob: ByteArray,
        maxChunkBytes: Int = DEFAULT_MAX_CHUNK,
    ): List<String> {
        require(maxChunkBytes > 32) { "maxChunkBytes too small: $maxChunkBytes" }
        val encoded = base85Encode(blob)

        // The header length depends on the digit count of the part total, so grow the estimate until the
        // payload budget it leaves needs no more parts than estimated.
        var n = 1
        while (true) {
            val headerLen = PREFIX.length + digits(n) + 1 + digits(n) + 1 // PREFIX i/n:
            val payloadBudget = maxChunkBytes - headerLen
            require(payloadBudget > 0) { "maxChunkBytes too small for header" }
            // Ceiling division: 1600 chars with a 791-char budget needs 3 parts.
            val needed = (encoded.length + payloadBudget - 1) / payloadBudget
            if (needed <= n) {
                // An empty blob gives needed = 0, but one part is still declared.
                n = needed.coerceAtLeast(1)
                break
            }
            n = needed
        }

        // Header width follows the final n, so every part, header included, fits in maxChunkBytes.
        val budget = run {
            val headerLen = PREFIX.length + digits(n) + 1 + digits(n) + 1
            maxChunkBytes - headerLen
        }
        val out = ArrayList<String>(n)
        var cursor = 0
        var index = 1
        while (cursor < encoded.length) {
            // A slice may cut through a 5-char base85 group; reassemble joins all payloads before
            // decoding.
            val end = minOf(cursor + budget, encoded.length)
            val slice = encoded.substring(cursor, end)
            out.add("$PREFIX$index/$n:$slice")
            cursor = end
            index++
        }
        // An empty blob still yields one part, so reassemble gets a non-empty list and decodes it
        // to an empty array.
        if (out.isEmpty()) out.add("${PREFIX}1/1:") // degenerate empty blob
        return out
    }

    /**
     * Reassemble scanned part strings (any order, duplicates ignored) into the blob.
     * Returns the blob, or null if the set is incomplete, inconsistent, or the base85 payload is corrupt.
     */
    fun reassemble(chunks: List<String>): ByteArray? {
        if (chunks.isEmpty()) return null
        val parsed = chunks.mapNotNull { parse(it) }
        // One unparsable string rejects the whole set instead of being skipped.
        if (parsed.size != chunks.size) return null // a part didn't parse
        val total = parsed.first().total
        if (parsed.any { it.total != total }) return null
        val byIndex = HashMap<Int, Parsed>(parsed.size)
        for (p in parsed) {
            if (p.index < 1 || p.index > total) return null
            // A repeated index overwrites the earlier entry, so the last copy's payload is used.
            byIndex[p.index] = p
        }
        if (byIndex.size != total) return null // some index is missing
        val joined = buildString { for (i in 1..total) append(byIndex.getValue(i).payload) }
        return try {
            base85Decode(joined)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    private fun parse(chunk: String): Parsed? {
        val m = HEADER_REGEX.matchEntire(chunk) ?: return null
        val index = m.groupValues[1].toIntOrNull() ?: return null
        val total = m.groupValues[2].toIntOrNull() ?: return null
        if (index < 1 || total < 1) return null
        return Parsed(index, total, m.groupValues[3])
    }

    private data class Parsed(
        val index: Int,
        val total: Int,
        val payload: String,
    )

    private fun digits(n: Int): Int {
        var x = n
        var d = 1
        while (x >= 10) {
            x /= 10
            d++
        }
        return d
    }

    // ---- Base85 (Adobe-style alphabet, no wrapping `<~~>`) ----

    private fun base85Encode(data: ByteArray): String {
        if (data.isEmpty()) return ""
        val sb = StringBuilder((data.size * 5 + 3) / 4)
        var i = 0
        while (i < data.size) {
            val remain = data.size - i
            // A full group turns 4 bytes into 5 chars; a final group of take bytes emits take+1
            // chars, so 5 bytes encode to 7 chars.
            val take = if (remain >= 4) 4 else remain
            var value = 0L
            for (k in 0 until take) value = (value shl 8) or (data[i + k].toLong() and 0xFF)
            // pad to 4 bytes if needed (so encoding length rule holds), then emit take+1 chars
            for (k in take until 4) value = (value shl 8)
            val chars = CharArray(5)
            var v = value
            for (k in 4 downTo 0) {
                chars[k] = ALPHABET[(v % 85).toInt()]
                v /= 85
            }
            sb.append(chars, 0, take + 1)
            i += take
        }
        return sb.toString()
    }

    private fun base85Decode(s: String): ByteArray {
        if (s.isEmpty()) return ByteArray(0)
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < s.length) {
            val remain = s.length - i
            // The encoder never emits a 1-char group, so a lone trailing char cannot be valid.
            if (remain < 2) throw IllegalArgumentException("Base85: trailing group too short")
            val take = if (remain >= 5) 5 else remain
            var value = 0L
            for (k in 0 until take) {
                val c = s[i + k]
                val idx = ALPHABET.indexOf(c)
                if (idx < 0) throw IllegalArgumentException("Base85: invalid char '$c'")
                value = value * 85 + idx
            }
            // pad the group to 5 digits with the highest digit (84) so the value range matches
            for (k in take until 5) value = value * 85 + 84
            // A group of take chars yields take-1 bytes, taken from the most significant end.
            val bytes = take - 1
            for (k in 3 downTo 0) {
                val b = ((value ushr (k * 8)) and 0xFF).toByte()
                if (3 - k < bytes) out.write(b.toInt())
            }
            i += take
        }
        return out.toByteArray()
    }
}
