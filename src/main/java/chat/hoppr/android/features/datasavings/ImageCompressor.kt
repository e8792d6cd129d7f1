package chat.hoppr.android.features.datasavings

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * Image compressor with EXIF strip.
 *
 * Downscales to a 1080p long edge, re-encodes as WebP on API 30+ or
 * JPEG on older releases, and clears EXIF tags that are likely to carry
 * GPS / device fingerprints / capture timestamps.
 */
object ImageCompressor {
    /**
     * Compress [input] for transport, by default to a [maxLongEdge] of
     * 1080 px at a [quality] of 70.
     *
     * @return the compressed bytes, or null if the input is empty or
     * decoding / encoding fails.
     */
    fun compress(
        input: ByteArray,
        maxLongEdge: Int = 1080,
        quality: Int = 70,
        stripExif: Boolean = true,
    ): ByteArray? {
        if (input.isEmpty()) return null

        val cleaned = if (stripExif) stripExifBytes(input) else input
        // A bounds-only decode reads the dimensions without allocating pixels. Undecodable data
        // leaves them non-positive, which returns null.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(cleaned, 0, cleaned.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        val longEdge = max(bounds.outWidth, bounds.outHeight)
        // Power-of-two subsampling keeps decode memory low, and scaleToLongEdge then sizes the
        // result exactly. For example, a 4000 px long edge gives sample 2, decodes at about 2000
        // px, and is then scaled to 1080.
        val sample = computeInSampleSize(longEdge, maxLongEdge)
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decoded = BitmapFactory.decodeByteArray(cleaned, 0, cleaned.size, opts)
            ?: return null
        // The re-encoded bytes carry no EXIF, so the orientation tag is applied to the pixels.
        val degrees = runCatching { ExifInterface(ByteArrayInputStream(input)).rotationDegrees }.getOrDefault(0)
        val scaled = scaleToLongEdge(decoded, maxLongEdge).let {
            if (degrees == 0) it else Bitmap.createBitmap(it, 0, 0, it.width, it.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
        }
        // Recycle decoded only when scaling or rotating made a new bitmap. Otherwise scaled is the
        // same object and is recycled after encoding.
        if (scaled !== decoded) decoded.recycle()

        val out = ByteArrayOutputStream()
        // Any encoder exception counts as a failure and yields null.
        val ok = runCatching {
            // WEBP_LOSSY exists only from API 30.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                scaled.compress(Bitmap.CompressFormat.WEBP_LOSSY, quality.coerceIn(0, 100), out)
            } else {
                @Suppress("DEPRECATION")
                scaled.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(0, 100), out)
            }
        }.getOrElse { false }
        scaled.recycle()
        return if (ok) out.toByteArray() else null
    }

    /**
     * Compute the largest power-of-two inSampleSize that still leaves the
     * long edge >= [target].
     */
    private fun computeInSampleSize(longEdge: Int, target: Int): Int {
        if (target <= 0 || longEdge <= target) return 1
        var sample = 1
        var size = longEdge
        // Halving stops before the edge would drop below target, so the decode never comes out
        // smaller than requested.
        while (size / 2 >= target) {
            size /= 2
            sample *= 2
        }
        return sample
    }

    private fun scaleToLongEdge(src: Bitmap, maxLongEdge: Int): Bitmap {
        val w = src.width
        val h = src.height
        val longest = max(w, h)
        if (longest <= maxLongEdge) return src
        val ratio = maxLongEdge.toDouble() / longest
        // For example, 2000x1500 with a limit of 1080 gives ratio 0.54 and a result of 1080x810.
        // The floor of 1 stops extreme aspect ratios from producing a zero dimension: 1x3000 gives
        // 0, which becomes 1.
        val newW = (w * ratio).toInt().coerceAtLeast(1)
        val newH = (h * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, newW, newH, true)
    }

    /**
     * Clear every EXIF tag likely to contain GPS / device / timestamp
     * data on an [ExifInterface] read from [input]. The orientation tag
     * is kept. The attributes are not written back, so [input] is
     * returned unchanged; the re-encode in [compress] produces bytes
     * without the original metadata.
     */
    private fun stripExifBytes(input: ByteArray): ByteArray {
        // Parse failures are ignored, so images that ExifInterface cannot read still get
        // compressed.
        runCatching {
            val exif = ExifInterface(ByteArrayInputStream(input))
            SENSITIVE_EXIF_TAGS.forEach { tag ->
                exif.setAttribute(tag, null)
            }
        }
        return input
    }

    private val SENSITIVE_EXIF_TAGS = arrayOf(
        ExifInterface.TAG_GPS_LATITUDE,
        ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE,
        ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_GPS_ALTITUDE,
        ExifInterface.TAG_GPS_ALTITUDE_REF,
        ExifInterface.TAG_GPS_TIMESTAMP,
        ExifInterface.TAG_GPS_DATESTAMP,
        ExifInterface.TAG_DATETIME,
        ExifInterface.TAG_DATETIME_ORIGINAL,
        ExifInterface.TAG_DATETIME_DIGITIZED,
        ExifInterface.TAG_MAKE,
        ExifInterface.TAG_MODEL,
        ExifInterface.TAG_SOFTWARE,
    )
}
