/*
 * Draws a pulsing voice ring: a looping animator advances a shared phase and redraws, and onDraw
 * paints three staggered fading rings plus a solid centre whose spread follows setLevel.
 */
package online.renvanor.ergou

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * 声纹动画：三圈同心环从中心向外扩散，像声波。
 * setLevel(0..1)：音量，驱动扩散幅度。
 */
class WaveView(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var phase: Float = 0f // 0..1 环扩散相位
    private var amp: Float = 0.25f // 0.2..1 扩散幅度（受音量驱动）

    var waveColor: Int = 0xFF3B82F6.toInt()
        set(v) { field = v; invalidate() }

    /** 传入音量（0..1），驱动扩散幅度。 */
    fun setLevel(level: Float) {
        // Maps level to 0.2..1, e.g. 0.5 gives 0.6; the running animator redraws with it on its
        // next frame.
        amp = (0.2f + 0.8f * level.coerceIn(0f, 1f))
    }

    private val anim = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 2400
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            phase = it.animatedValue as Float
            invalidate()
        }
    }

    init { anim.start() }

    override fun onDraw(c: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val maxR = minOf(width, height) * 0.15f

        // 三圈错相位扩散，越大越淡
        for (i in 0 until 3) {
            // Offsets of a third keep the rings evenly spaced, e.g. phase 0.8 gives 0.8, 0.13 and
            // 0.47.
            val p = (phase + i / 3f) % 1f
            // At amp 1 a ring grows from maxR to 3.4 times maxR as its alpha falls from 130 to 0.
            val r = maxR * (1f + p * 2.4f * amp)
            paint.style = Paint.Style.FILL
            paint.color = waveColor
            paint.alpha = (130 * (1f - p)).toInt().coerceIn(0, 255)
            c.drawCircle(cx, cy, r, paint)
        }
        // 中心实心点
        paint.alpha = 255
        paint.color = waveColor
        c.drawCircle(cx, cy, maxR * (1f + amp * 0.18f), paint)
    }

    override fun onDetachedFromWindow() {
        // Stops the infinite animator so it no longer invalidates a detached view.
        anim.cancel()
        super.onDetachedFromWindow()
    }
}
