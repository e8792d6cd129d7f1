/*
 * Encodes raw 16-bit PCM into a stream of AAC-LC frames, each with an ADTS header, using the
 * platform MediaCodec encoder. encodeAac configures the encoder, then runs one loop that
 * alternates between feeding PCM chunks and draining encoded output. Each encoded block is copied
 * after a header built by writeAdtsHeader, which in turn uses sampleRateIndex. Any failure along
 * the way returns null, and the codec is always stopped and released.
 */
package chat.hoppr.android.features.datasavings

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import java.io.ByteArrayOutputStream

/**
 * [VoiceCompressor] is an AAC-LC voice compressor. It feeds raw 16-bit PCM
 * through the platform [MediaCodec] AAC encoder and prepends an ADTS header
 * to each output frame, yielding a frame-synchronous AAC stream.
 *
 * It relies on the OS's built-in AAC-LC encoder.
 */
object VoiceCompressor {

    /**
     * Each preset's fields line up with encodeAac's sampleRate, bitrate and channels parameters,
     * and both rates appear in the ADTS rate table.
     */
    enum class Preset(val sampleRate: Int, val bitrate: Int, val channels: Int) {
        LEAN(sampleRate = 8000, bitrate = 8000, channels = 1),
        STANDARD(sampleRate = 16000, bitrate = 24000, channels = 1),
    }

    private const val MIME = MediaFormat.MIMETYPE_AUDIO_AAC
    /**
     * Each dequeue call waits at most 10 ms, so the loop keeps polling instead of blocking.
     */
    private const val TIMEOUT_US = 10_000L

    /**
     * Encode raw PCM16 to ADTS-framed AAC.
     *
     * @param pcm mono or interleaved PCM16 samples.
     * @param channels 1 (mono) or 2 (stereo, interleaved)
     * @return ADTS-framed AAC bytes, an empty array for empty input, or null on encoder failure.
     */
    fun encodeAac(
        pcm: ByteArray,
        sampleRate: Int,
        bitrate: Int,
        channels: Int = 1,
    ): ByteArray? {
        if (pcm.isEmpty()) return ByteArray(0)

        val format = MediaFormat.createAudioFormat(MIME, sampleRate, channels).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            // This only requests a 16 KB input size; the buffer's real capacity can differ, which
            // is why chunks are sized from capacity().
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024)
        }

        val codec = runCatching { MediaCodec.createEncoderByType(MIME) }.getOrElse {
            // Returning here, before the try block, means there is no codec to stop or release.
            return null
        }

        val out = ByteArrayOutputStream()
        var ok = true
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()

            val info = MediaCodec.BufferInfo()
            var inputOffset = 0
            var inputDone = false
            var outputDone = false
            var presentationUs = 0L
            val bytesPerSample = 2 * channels

            // Feeding and draining happen in the same pass, so the encoder's output is emptied
            // while input is still arriving.
            while (!outputDone) {
                if (!inputDone) {
                    val inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val inBuf = codec.getInputBuffer(inIndex)
                        if (inBuf == null) {
                            ok = false
                            break
                        }
                        inBuf.clear()
                        val remaining = pcm.size - inputOffset
                        // Once all PCM is consumed, an empty buffer flagged end-of-stream is
                        // queued, and the loop keeps draining until that flag appears on the
                        // output side.
                        if (remaining <= 0) {
                            codec.queueInputBuffer(
                                inIndex, 0, 0, presentationUs,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                            )
                            inputDone = true
                        } else {
                            val chunk = minOf(inBuf.capacity(), remaining)
                            inBuf.put(pcm, inputOffset, chunk)
                            codec.queueInputBuffer(inIndex, 0, chunk, presentationUs, 0)
                            inputOffset += chunk
                            val samplesInChunk = chunk / bytesPerSample
                            // For example, a 16384-byte mono chunk at 16000 Hz holds 8192 samples,
                            // which moves the timestamp forward by 512000 µs.
                            presentationUs += samplesInChunk * 1_000_000L / sampleRate
                        }
                    }
                }

                val outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                when {
                    outIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                    outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> Unit
                    outIndex >= 0 -> {
                        val outBuf = codec.getOutputBuffer(outIndex)
                        if (outBuf == null) {
                            ok = false
                            break
                        }
                        // Codec-config buffers are skipped because the ADTS header itself carries
                        // the profile, rate and channel settings.
                        if (info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            val frameLen = info.size + 7
                            val frame = ByteArray(frameLen)
                            writeAdtsHeader(frame, frameLen, sampleRate, channels)
                            outBuf.position(info.offset)
                            outBuf.limit(info.offset + info.size)
                            outBuf.get(frame, 7, info.size)
                            out.write(frame)
                        }
                        // The buffer goes back to the codec even when it was skipped; otherwise
                        // the encoder would run out of output buffers.
                        codec.releaseOutputBuffer(outIndex, false)
                        if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            outputDone = true
                        }
                    }
                }
            }
        } catch (_: Throwable) {
            ok = false
        } finally {
            // stop and release are wrapped separately, so release still runs even if stop throws.
            runCatching { codec.stop() }
            runCatching { codec.release() }
        }

        if (!ok) return null
        return out.toByteArray()
    }

    /** Write a 7-byte ADTS frame header describing an AAC-LC raw block. */
    private fun writeAdtsHeader(dst: ByteArray, frameLen: Int, sampleRate: Int, channels: Int) {
        val profile = 2 // AAC-LC audio object type; the header stores it minus one
        val freqIdx = sampleRateIndex(sampleRate)
        val chanCfg = channels

        dst[0] = 0xFF.toByte()
        dst[1] = 0xF9.toByte() // MPEG-2 ID, Layer 0, no CRC
        dst[2] = (((profile - 1) shl 6) + (freqIdx shl 2) + (chanCfg shr 2)).toByte()
        // The 13-bit frame length is split across bytes 3 to 5. A 200-byte block gives frameLen
        // 207, so byte 4 becomes 25 and byte 5 becomes 255.
        dst[3] = (((chanCfg and 3) shl 6) + (frameLen shr 11)).toByte()
        dst[4] = ((frameLen and 0x7FF) shr 3).toByte()
        dst[5] = (((frameLen and 7) shl 5) + 0x1F).toByte()
        dst[6] = 0xFC.toByte()
    }

    private fun sampleRateIndex(rate: Int): Int = when (rate) {
        96000 -> 0
        88200 -> 1
        64000 -> 2
        48000 -> 3
        44100 -> 4
        32000 -> 5
        24000 -> 6
        22050 -> 7
        16000 -> 8
        12000 -> 9
        11025 -> 10
        8000 -> 11
        7350 -> 12
        else -> 11
    }
}
