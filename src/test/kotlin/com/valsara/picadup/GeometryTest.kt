/*
 * Tests the picture-matching path: Surf detection and description, matching two digests, and
 * fitting an AffineModel through ModelEstimator. digest saves a picture and runs it through the
 * same load at 480 pixels and the same analysis the scan uses. estimate matches two digests and
 * fits a model to the matches. The detector is also checked on synthetic blobs, and some private
 * members are reached by reflection.
 */
package com.valsara.picadup

import android.graphics.Bitmap
import android.graphics.Color
import app.model.digest.Detector
import app.model.digest.DescriptorList
import app.model.digest.IntegralImage
import app.model.digest.Surf
import ransac.fit.Match
import ransac.fit.ModelEstimator
import ransac.fit.model.AffineModel
import ransac.fit.model.ModelConfig
import image.loader.BitmapLoader
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.math.exp

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GeometryTest {
    private val folder = TestDevice.primaryStorage()

    /** The digest of [picture] as the scan makes it: saved, loaded at 480 pixels, analysed. */
    private fun digest(picture: Bitmap, name: String): DescriptorList {
        val file = TestDevice.save(picture, File(folder, name))
        return runBlocking { Surf().analyzeS(IntegralImage(BitmapLoader.INSTANCE.loadBitmap(file.path, 480, true)!!)) }
    }

    private fun estimate(first: DescriptorList, second: DescriptorList): ModelEstimator? {
        // With no matches at all the estimator is null, which anotherPictureFitsNoTransform
        // accepts.
        val matches = Match.factory.matchDigests(first, second) ?: return null
        return ModelEstimator(ModelConfig(4f)).apply { addSamples(matches); estimate(2000) }
    }

    @Test
    fun aTurnedCopyFitsOneTransformThatTurnsThePicture() {
        val photo = TestDevice.photo(5)
        val estimator = estimate(digest(photo, "photo.jpg"), digest(TestDevice.turned(photo), "turned.jpg"))!!
        assertTrue(estimator.minSamples >= 30)
        // The fitted model must take the top edge onto a vertical line: (0, 0) goes to about (360,
        // 0) and (480, 0) to about (360, 480), a quarter turn within 3 pixels.
        val topLeft = estimator.bestModel.transform(0f, 0f)
        val topRight = estimator.bestModel.transform(480f, 0f)
        assertEquals(360f, topLeft.x, 3f)
        assertEquals(0f, topLeft.y, 3f)
        assertEquals(360f, topRight.x, 3f)
        assertEquals(480f, topRight.y, 3f)
    }

    /** A light blob on black, a Gaussian of deviations [sx] across and [sy] down, at ([cx], [cy]). */
    private fun blob(cx: Float, cy: Float, sx: Float, sy: Float) = Bitmap.createBitmap(IntArray(200 * 160) { p ->
        val x = p % 200 - cx
        val y = p / 200 - cy
        val g = (255 * exp(-(x * x / (2 * sx * sx) + y * y / (2 * sy * sy)))).toInt()
        Color.rgb(g, g, g)
    }, 200, 160, Bitmap.Config.ARGB_8888)

    @Test
    fun aBlobGivesOnePointAtItsCentre() {
        // Three blob shapes, one stretched, are tried at two off-grid centres. The detector must
        // find exactly one point within 0.1 pixel of the centre.
        for ((sx, sy) in listOf(2f to 2f, 2.5f to 2.5f, 1.5f to 4f)) for ((cx, cy) in listOf(100.6f to 80.3f, 99.2f to 81.7f)) {
            val point = runBlocking { Detector().getInterestPointsS(IntegralImage(blob(cx, cy, sx, sy))) }.single()
            assertEquals(cx, point.x, 0.1f)
            assertEquals(cy, point.y, 0.1f)
        }
    }

    /** A match of the point at ([x], [y]), whose orientation is [angle1] in one picture and [angle2] in the other. */
    private fun match(x: Float, y: Float, angle1: Float, angle2: Float): Match =
        Match::class.java.getDeclaredConstructor(*Array(9) { Float::class.javaPrimitiveType }).apply { isAccessible = true }
            .newInstance(x, y, 2f, angle1, x, y, 2f, angle2, 1f)

    @Test
    fun pointsTurnedAcrossTheHalfTurnAgreeOnOneTurn() {
        val model = AffineModel()
        // 3.0 to -3.0 is a turn of 6.0, or 6.0 - 2 pi once wrapped
        assertTrue(model.isConsistent(listOf(match(0f, 0f, 3f, -3f), match(100f, 0f, 3.1f, -2.9f), match(0f, 100f, 2.9f, -3.1f))))
        // All three matches turn by the same 6.0, which wraps to 6 - 2π, about -0.2832.
        assertEquals(6f - 2 * Math.PI.toFloat(), model.rotation, 1e-4f)
    }

    /** The orientations that Surf finds in a histogram of 64 bins holding the gradients [vx], [vy]. */
    private fun orientations(vx: FloatArray, vy: FloatArray) = Surf.Companion::class.java
        .getDeclaredMethod("dominantOrientation", FloatArray::class.java, FloatArray::class.java)
        .apply { isAccessible = true }.invoke(Surf.Companion, vx, vy) as FloatArray?

    @Test
    fun aHistogramRisingFromItsFirstBinHasAnOrientationAndAnEmptyOneHasNone() {
        // Gradients rising 1 to 64 across with none down give one orientation. All-zero gradients
        // give none.
        assertEquals(1, orientations(FloatArray(64) { it + 1f }, FloatArray(64))!!.size)
        assertNull(orientations(FloatArray(64), FloatArray(64)))
    }

    @Test
    fun anotherPictureFitsNoTransform() {
        val estimator = estimate(digest(TestDevice.photo(5), "photo.jpg"), digest(TestDevice.photo(6), "other.jpg"))
        // Two different photos must give either no model or minSamples below 12.
        assertTrue(estimator?.bestModel == null || estimator.minSamples < 12)
    }
}
