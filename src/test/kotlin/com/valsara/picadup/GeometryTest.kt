package com.valsara.picadup

import android.graphics.Bitmap
import app.model.digest.DescriptorList
import app.model.digest.IntegralImage
import app.model.digest.Surf
import d.b.a.c.ransac.fit.Match
import d.b.a.c.ransac.fit.ModelEstimator
import d.b.a.c.ransac.fit.model.ModelConfig
import image.loader.BitmapLoader
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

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
        val matches = Match.factory.matchDigests(first, second) ?: return null
        return ModelEstimator(ModelConfig(4f)).apply { addSamples(matches); estimate(2000) }
    }

    @Test
    fun aTurnedCopyFitsOneTransformThatTurnsThePicture() {
        val photo = TestDevice.photo(5)
        val estimator = estimate(digest(photo, "photo.jpg"), digest(TestDevice.turned(photo), "turned.jpg"))!!
        assertTrue(estimator.minSamples >= 30)
        val topLeft = estimator.bestModel.transform(0f, 0f)
        val topRight = estimator.bestModel.transform(480f, 0f)
        assertEquals(360f, topLeft.x, 3f)
        assertEquals(0f, topLeft.y, 3f)
        assertEquals(360f, topRight.x, 3f)
        assertEquals(480f, topRight.y, 3f)
    }

    @Test
    fun anotherPictureFitsNoTransform() {
        val estimator = estimate(digest(TestDevice.photo(5), "photo.jpg"), digest(TestDevice.photo(6), "other.jpg"))
        assertTrue(estimator?.bestModel == null || estimator.minSamples < 12)
    }
}
