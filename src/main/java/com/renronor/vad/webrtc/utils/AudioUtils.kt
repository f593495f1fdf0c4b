/*
 * Converts little-endian 16-bit PCM bytes or floats into short samples, and counts how many
 * fixed-size frames fit a duration.
 */
package com.renronor.vad.webrtc.utils

object AudioUtils {
    fun toShortArray(audio: ByteArray): ShortArray {
        val output = ShortArray(audio.size / 2)
        for (i in output.indices) {
            // Masking the low byte stops sign extension; an odd trailing byte is dropped.
            val low = audio[i * 2].toInt() and 0xFF
            val high = audio[i * 2 + 1].toInt() shl 8
            output[i] = (high or low).toShort()
        }
        return output
    }

    fun toShortArray(audio: FloatArray): ShortArray =
        ShortArray(audio.size) { i -> (audio[i] * Short.MAX_VALUE).toInt().toShort() }

    fun getFramesCount(sampleRate: Int, frameSize: Int, durationMs: Int): Int {
        val samplesPerMs = sampleRate / 1000
        // E.g. 16000 Hz, frameSize 320: 16 samples per ms, 20 ms frames, so 1000 ms gives 50.
        val frameDurationMs = frameSize / samplesPerMs
        return durationMs / frameDurationMs
    }
}
