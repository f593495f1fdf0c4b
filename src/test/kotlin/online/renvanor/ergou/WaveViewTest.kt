package online.renvanor.ergou

import android.graphics.Canvas
import android.graphics.Paint
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WaveViewTest {
    /** (radius, alpha) of each circle that a 200×200 WaveView draws at [level]: three rings, then the dot. */
    private fun circles(level: Float): List<Pair<Float, Int>> {
        val drawn = mutableListOf<Pair<Float, Int>>()
        // The canvas records only drawCircle. The 200×200 layout gives maxR 30.
        WaveView(app).apply { layout(0, 0, 200, 200); setLevel(level) }.draw(object : Canvas() {
            override fun drawCircle(cx: Float, cy: Float, r: Float, p: Paint) { drawn += r to p.alpha }
        })
        return drawn
    }

    @Test fun levelSpreadsRingsThatFadeAsTheyGrow() {
        // maxR is 30; at phase 0 the rings sit at p = 0, 1/3, 2/3
        val quiet = circles(0f)
        val loud = circles(1f)
        assertArrayEquals(floatArrayOf(30f, 34.8f, 39.6f, 31.08f), quiet.map { it.first }.toFloatArray(), 0.01f)
        assertArrayEquals(floatArrayOf(30f, 54f, 78f, 35.4f), loud.map { it.first }.toFloatArray(), 0.01f)
        // Ring alpha is 130×(1−p), truncated: 130, 86, 43. The dot is opaque.
        assertEquals(listOf(130, 86, 43, 255), loud.map { it.second })
        // Level is clamped to 0..1, so 7 draws as 1 and -1 draws as 0.
        assertEquals(loud, circles(7f))
        assertEquals(quiet, circles(-1f))
    }
}
