package com.valsara.picadup.activity.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import image.loader.BitmapLoader
import java.io.File
import java.util.LinkedList
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageCarousel(
	context: Context,
	attrs: AttributeSet?,
) : AppCompatImageView(context, attrs) {

	/**
	 * There are seven slots. At 30° each, slot i sits at 180° + i·30°, so 0 to 6 span 180°–360°,
	 * the half with depth ≥ 0: slot 0 is at the left edge, slot 3 at the centre at full size, and
	 * slot 6 at the right edge.
	 */
	private val slot = arrayOfNulls<Bitmap>(maxHoldSlots + 2)

	private val bitmapPaint: Paint = Paint()
	private var animationJob: Job? = null
	private var rotation = 0.0

	private fun advanceAnimation() {
		rotation += angularVelocity

		if (rotation < angleSegment) {
			invalidate()
			return
		}

		// Angle wraps to the next segment.
		// Rotate queue:
		slot[maxHoldSlots + 1]?.let { if (!it.isRecycled) it.recycle() }
		// The loop copies from the top down so each bitmap moves before its old slot is
		// overwritten.
		for (i in maxHoldSlots + 1 downTo 1) {
			slot[i] = slot[i - 1]
		}
		// When the queue is empty this leaves a gap in slot 0.
		slot[0] = drawQueue.removeFirstOrNull()
		rotation = 0.0
		if (slot.any { it != null }) {
			postInvalidate()
			return
		}
		// Nothing left to show: stop the animation.
		animationJob?.cancel()
		animationJob = null

		invalidate()
	}

	private val drawQueue = LinkedList<Bitmap>()

	/**
	 * Size must exceed 5, so the queue can hold up to 6 bitmaps.
	 */
	private val bufferFull: Boolean
		get() = drawQueue.size > maxQueueSize

	private var stopped = false
	// Decodes the file in the background; the bitmap is handed to the animation on the main thread.
	fun enqueueBitmap(bitmapFile: File) {
		if (!stopped && !bufferFull) {
			try {
				buildCarouselBitmap(bitmapFile, height) { bitmap ->
					if (stopped || bufferFull) {
						if (!bitmap.isRecycled)
							bitmap.recycle()
					} else if (animationJob == null) {
						rotation = 0.0
						slot[0] = bitmap

						animationJob = GlobalScope.launch(Dispatchers.Main) {
							while (isActive) {
								delay(frameDelayMs)
								advanceAnimation()
							}
						}
					} else {
						drawQueue.add(bitmap)
					}
				}
			} catch (_: Exception) {
				// Starting the background decode failed.
			}
		}
	}

	fun clear() {
		// Pending decodes recycle their result, and the slots keep running until they empty.
		stopped = true
		drawQueue.forEach { if (!it.isRecycled) it.recycle() }
		drawQueue.clear()
	}

	private val tileRect = RectF()
	fun reset() {
		animationJob?.cancel()
		animationJob = null
		drawQueue.forEach { if (!it.isRecycled) it.recycle() }
		drawQueue.clear()
		for (i in 0 until (maxHoldSlots + 2)) {
			slot[i]?.let { if (!it.isRecycled) it.recycle() }
			slot[i] = null
		}
		stopped = false
		postInvalidate()
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)

		val lp = paddingLeft.toFloat()
		val tp = paddingTop.toFloat()
		val rp = paddingRight.toFloat()
		val bp = paddingBottom.toFloat()
		val cw = (width - lp - rp)

		// Orbit geometry — derived from the actual canvas, never stored.
		val radiusH   = cw * 0.50f    // horizontal semi-axis (half the canvas width)
		val radiusV   = cw * 0.125f   // vertical semi-axis
		val centreX   = lp + radiusH  // always at horizontal center
		val centreY   = tp + (height - tp - bp) * 0.5f

		for ((index, bitmap) in slot.withIndex()) {
			if (bitmap != null) {
				val angle = index * angleSegment + PI + rotation
				val cos   = cos(angle).toFloat()
				val depth = -sin(angle).toFloat()   // scales size and opacity of the tile
				if (depth < 0f) continue  // half of the orbit with negative depth is never drawn
				bitmapPaint.alpha = (depth * 255).toInt()

				val tileX = centreX + cos * radiusH
				// At depth 1 the tile is a 2·radiusV square; at depth 0 it has zero width and
				// radiusV height.
				val tileW2 = depth * radiusV
				val tileH2 = (tileW2 + radiusV) * 0.5f
				tileRect.left   = tileX - tileW2
				tileRect.top    = centreY - tileH2
				tileRect.right  = tileX + tileW2
				tileRect.bottom = centreY + tileH2

				canvas.drawBitmap(bitmap, null, tileRect, bitmapPaint)
			}
		}
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec)
		val w = measuredWidth
		// The content height w/4 fits the largest tile, which is 2·radiusV = cw/4 tall.
		val hVert = paddingTop + paddingBottom + (w / 4)
		setMeasuredDimension(w, hVert)
	}

	companion object {
		// World geometry — fixed, never changes
		private val angleSegment = Math.toRadians(30.0)

		private const val maxQueueSize = 5
		private const val maxHoldSlots = 5

		// Rotation accumulates each frame and wraps at angleSegment, advancing the slots by one.
		private const val frameDelayMs = 20L
		/**
		 * This gives 0.6° per frame, which is 50 frames or about one second per segment.
		 */
		private val angularVelocity = angleSegment * frameDelayMs / 1000.0

		// Decodes the bitmap off the UI thread and delivers it on the main thread.
		private fun buildCarouselBitmap(
			bitmapFile: File,
			height: Int,
			result: (Bitmap) -> Unit,
		) {
			GlobalScope.launch {
				val path = bitmapFile.path
				// A file that fails to decode is skipped, as one that decodes to nothing.
				val bitmap = try { BitmapLoader.INSTANCE.loadBitmap(path, height, false) } catch (_: Exception) { null }
				if (bitmap != null)
					withContext(Dispatchers.Main) { result(bitmap) }
			}
		}
	}
}
