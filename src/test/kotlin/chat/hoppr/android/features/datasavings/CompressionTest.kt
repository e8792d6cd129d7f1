/*
 * Exercises ImageCompressor and VoiceCompressor under Robolectric with native graphics, so bitmaps
 * are really encoded and decoded. A helper produces photos as JPEG bytes, optionally with EXIF
 * location and model tags. They are compressed, then measured by decoding only their bounds and by
 * reading their EXIF back. Voice encoding runs against a registered shadow AAC encoder whose
 * output size is known, so the ADTS framing can be walked and summed. A second shadow makes
 * encoder creation fail.
 */
package chat.hoppr.android.features.datasavings

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaCodec
import android.media.MediaFormat
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CompressionTest {

    /**
     * Builds a solid-colour JPEG of the given size; with gps set, it also writes a location and a
     * camera model tag into its EXIF.
     */
    private fun jpeg(width: Int, height: Int, gps: Boolean): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 120, 200)) }
        val file = File.createTempFile("photo", ".jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        if (gps) {
            ExifInterface(file).apply {
                setLatLong(52.2297, 21.0122)
                setAttribute(ExifInterface.TAG_MODEL, "Phone")
                saveAttributes()
            }
        }
        return file.readBytes()
    }

    /**
     * Decodes only the header, so outWidth and outHeight are filled without allocating pixels.
     */
    private fun bounds(bytes: ByteArray) = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, this)
    }

    @Test fun largePhotoBecomesA1080pWebPWithoutExif() {
        val input = jpeg(4000, 3000, gps = true)
        // Guards that the input really carries a location, so its absence in the output means it
        // was stripped.
        assertNotNull(ExifInterface(ByteArrayInputStream(input)).latLong)
        val out = ImageCompressor.compress(input)!!
        assertEquals("RIFF", String(out, 0, 4))
        // Bytes 0–3 and 8–11 are the RIFF and WEBP tags of a WebP container.
        assertEquals("WEBP", String(out, 8, 4))
        val b = bounds(out)
        assertEquals(1080, b.outWidth)
        // The long side is capped at 1080 with the aspect ratio kept: 4000 x 3000 scaled by
        // 1080/4000 gives 1080 x 810.
        assertEquals(810, b.outHeight)
        val exif = ExifInterface(ByteArrayInputStream(out))
        assertNull(exif.latLong)
        assertNull(exif.getAttribute(ExifInterface.TAG_MODEL))
    }

    @Test fun smallPhotoKeepsItsSizeAndBadInputGivesNull() {
        val b = bounds(ImageCompressor.compress(jpeg(320, 200, gps = false))!!)
        // An image already under the cap is not upscaled.
        assertEquals(320, b.outWidth)
        assertEquals(200, b.outHeight)
        // Empty and non-image bytes give null rather than throwing.
        assertNull(ImageCompressor.compress(ByteArray(0)))
        assertNull(ImageCompressor.compress("not an image".toByteArray()))
    }

    @Test fun photoTurnedByItsExifOrientationComesOutUpright() {
        val file = File.createTempFile("photo", ".jpg").apply { writeBytes(jpeg(320, 200, gps = false)) }
        ExifInterface(file).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val b = bounds(ImageCompressor.compress(file.readBytes())!!)
        assertEquals(200, b.outWidth)
        // The rotate-90 orientation is applied to the pixels, so 320 x 200 comes out as 200 x 320.
        assertEquals(320, b.outHeight)
    }

    @Test fun voiceIsEncodedIntoAdtsFrames() {
        // Device codec stand-in: each PCM buffer becomes an output block a quarter of its size.
        ShadowMediaCodec.addEncoder(
            MediaFormat.MIMETYPE_AUDIO_AAC,
            ShadowMediaCodec.CodecConfig(4096, 4096) { input, output ->
                val block = ByteArray(input.remaining() / 4)
                // Consuming the whole input buffer marks it as processed.
                input.get(ByteArray(input.remaining()))
                output.put(block)
            },
        )
        val preset = VoiceCompressor.Preset.LEAN
        val pcm = ByteArray(20_000) { (it % 251).toByte() }
        // The shadow returns a quarter of each input, so the payload summed below must reach 20
        // 000 / 4 = 5000 bytes.
        val aac = VoiceCompressor.encodeAac(pcm, preset.sampleRate, preset.bitrate, preset.channels)!!
        var offset = 0
        var payload = 0
        while (offset < aac.size) {
            // Each frame starts with a 7-byte ADTS header holding a 12-bit sync word, the
            // sample-rate index, the channel configuration and a 13-bit frame length that includes
            // the header.
            val h = aac.copyOfRange(offset, offset + 7).map { it.toInt() and 0xFF }
            assertEquals(0xFF, h[0])
            assertEquals(0xF0, h[1] and 0xF0)
            assertEquals(11, (h[2] shr 2) and 0xF) // 8000 Hz
            assertEquals(1, ((h[2] and 1) shl 2) or (h[3] shr 6)) // mono
            val frameLength = ((h[3] and 3) shl 11) or (h[4] shl 3) or (h[5] shr 5)
            // Subtracting the header leaves the encoded bytes that frame carries.
            payload += frameLength - 7
            offset += frameLength
        }
        // The frames tile the output exactly, with no trailing bytes.
        assertEquals(aac.size, offset)
        // All encoder output is wrapped, with none dropped or duplicated.
        assertEquals(pcm.size / 4, payload)
        // Empty PCM gives an empty array, not null.
        assertArrayEquals(ByteArray(0), VoiceCompressor.encodeAac(ByteArray(0), 8000, 8000))
    }

    @Test @Config(shadows = [NoAacEncoder::class])
    fun voiceWithoutAnEncoderGivesNull() {
        // When the platform cannot create an AAC encoder, encoding gives null.
        assertNull(VoiceCompressor.encodeAac(ByteArray(1000), 16000, 24000))
    }
}

/** A device without an AAC encoder: creating one fails as the platform does. */
@Implements(MediaCodec::class)
class NoAacEncoder : ShadowMediaCodec() {
    /**
     * Replaces the static MediaCodec.createEncoderByType only for the test that names this shadow
     * in its Config.
     */
    companion object {
        @JvmStatic @Implementation
        fun createEncoderByType(type: String): MediaCodec = throw IOException("No encoder for $type")
    }
}
