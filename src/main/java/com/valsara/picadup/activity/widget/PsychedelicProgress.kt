/*
 * Draws a pulsing set of concentric circles behind the TextView's text, centered in the padded
 * area. Each circle's radius and alpha sit in two parallel arrays, which advance by one step on
 * every onDraw. A coroutine on the main thread only calls invalidate at a fixed interval, so start
 * and stop control the pace. When the outermost circle passes the edge, all circles shift out one
 * slot and a new one starts at the center. A full disk fades from opaque, and circles whose alpha
 * does not exceed its alpha are not drawn.
 */
package com.valsara.picadup.activity.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import app.Styleables
import com.valsara.picadup.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.min

class PsychedelicProgress(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    private var autoStart = false
    private var animationJob: Job? = null
    private var color = Color.WHITE
    private var circleCount = 5
    private var duration = 500
    private var frameDelay = 20L
    private val paint = Paint().apply {
        isAntiAlias = true
    }

    private var centerAlpha = 1f

    private val radii: FloatArray
    private val circleAlpha: FloatArray

    init {
        if (attrs != null) {
            readAttributes(context, attrs)
        }
        // The arrays are sized after readAttributes because circleCount can be set there.
        radii = FloatArray(circleCount)
        circleAlpha = FloatArray(circleCount)
        for (ri in radii.indices) {
            // Spaces the circles evenly as fractions of the radius; for 5 circles they are 0, 0.2,
            // 0.4, 0.6 and 0.8.
            radii[ri] = ri / circleCount.toFloat()
            circleAlpha[ri] = if (autoStart) 1 - radii[ri] else 1f
        }
        if (autoStart) {
            centerAlpha = 0f
            start()
        }
    }

    private fun readAttributes(context: Context, attrs: AttributeSet) {
        context.theme.obtainStyledAttributes(attrs, Styleables.psychedelicProgress, 0, 0).apply {
            try {
                color = getColor(R.styleable.PsychedelicProgress_circleColor, Color.WHITE)
                circleCount = getInt(R.styleable.PsychedelicProgress_circleCount, 5)
                duration = getInt(R.styleable.PsychedelicProgress_duration, 500)
                val fps = getInt(R.styleable.PsychedelicProgress_fps, 25)
                // Whole milliseconds per frame; duration 500 and fps 25 give 20.
                frameDelay = (duration / fps).toLong()
                autoStart = getBoolean(R.styleable.PsychedelicProgress_autoStart, false)
            } finally {
                recycle()
            }
        }
    }

    /**
     * Makes the center disk opaque again; it then fades by one step per frame.
     */
    fun resetCenter() {
        centerAlpha = 1f
    }

    fun start() {
        // A running job makes repeated calls a no-op, so the calls from init and
        // onAttachedToWindow do not start two loops.
        if (animationJob != null) {
            return
        }
        val delayMs = frameDelay
        animationJob = GlobalScope.launch(Dispatchers.Main) {
            while (isActive) {
                delay(delayMs)
                invalidate()
            }
        }
    }

    fun stop() {
        animationJob?.cancel()
        animationJob = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (autoStart) start()
    }

    // A view off the window is not drawn, so its animation stops with it.
    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    public override fun onDraw(canvas: Canvas) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val paddingRight = paddingRight
        val paddingBottom = paddingBottom
        val w = width - paddingLeft - paddingRight
        val cx = paddingLeft + w / 2
        val h = height - paddingTop - paddingBottom
        val cy = paddingTop + h / 2
        val radius = min(w, h) / 2
        // Sets the per-frame growth in radius fraction and the matching loss in alpha. With
        // defaults this is 20 / (500 * 5) = 0.008, so a circle covers one spacing of 0.2 in 25
        // frames, which is one duration of 500 ms.
        val step = frameDelay.toFloat() / (duration * circleCount)
        for (ri in radii.indices) {
            radii[ri] += step
            circleAlpha[ri] -= step
        }
        centerAlpha = if (centerAlpha >= step)
            centerAlpha - step
        else
            0f

        // Once the outermost circle leaves the view, shift all circles out and restart one at the center
        if (radii[radii.size - 1] > 1) {
            System.arraycopy(radii, 0, radii, 1, radii.size - 1)
            System.arraycopy(circleAlpha, 0, circleAlpha, 1, circleAlpha.size - 1)
            radii[0] = step
            circleAlpha[0] = 1 - step
        }
        if (centerAlpha > 0f) {
            // Puts the alpha in the top byte and keeps the color's RGB through the 0xFFFFFF mask;
            // alpha 0.5 gives 127.
            paint.color = (centerAlpha * 255).toInt() shl 24 or (color and 16777215)
            canvas.drawCircle(cx.toFloat(), cy.toFloat(), radius.toFloat(), paint)
        }
        // Draws the outermost circle first so smaller circles paint over larger ones.
        for (ri in (circleCount - 1) downTo 0) {
            if (circleAlpha[ri] > centerAlpha) {
                paint.color = (circleAlpha[ri] * 255).toInt() shl 24 or (color and 16777215)
                canvas.drawCircle(cx.toFloat(), cy.toFloat(), radius * radii[ri], paint)
            }
        }
        // Text is drawn last, over the circles.
        super.onDraw(canvas)
    }
}
