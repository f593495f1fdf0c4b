/*
 * Checks AudioUtils' PCM conversions to 16-bit samples and its frame count.
 */
package com.renronor.vad.webrtc.utils

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class AudioUtilsTest {
    @Test fun pcmConversionsAndFrameCount() {
        // Byte pairs are little-endian, so 0x34,0x12 gives 0x1234, and the odd trailing 0x07
        // yields no sample.
        val bytes = byteArrayOf(0x34, 0x12, -1, -1, 0x00, -0x80, 0x07)
        assertArrayEquals(shortArrayOf(0x1234, -1, Short.MIN_VALUE), AudioUtils.toShortArray(bytes))
        assertArrayEquals(shortArrayOf(32767, -32767, 16383, 0), AudioUtils.toShortArray(floatArrayOf(1f, -1f, 0.5f, 0f)))
        assertEquals(50, AudioUtils.getFramesCount(16000, 320, 1000))
    }
}
