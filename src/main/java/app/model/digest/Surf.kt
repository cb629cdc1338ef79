/*
 * Finds interest points in an integral image, gives each point one or more orientations from
 * Gaussian-weighted responses around it, and builds one descriptor per orientation. analyzeS gets
 * points from the detector, then 16 coroutines pull points through a shared index and add
 * descriptors to one list, both guarded by a single lock. describePoint samples responses at 109
 * grid positions on a disc and bins their angles into a 64-bin circular histogram.
 * dominantOrientation then picks the strongest bin plus other strong local peaks, or rejects the
 * point.
 */
package app.model.digest

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlin.math.atan2

class Surf {

    private val detector: Detector = Detector()

    /**
     * Returns once all workers finish; descriptors are in the order workers add them, which
     * depends on scheduling and not on point order.
     */
    suspend fun analyzeS(image: IntegralImage): DescriptorList {
        val descriptors = DescriptorList(image.width, image.height)

        val points = detector.getInterestPointsS(image)
        val lock = ReentrantLock()
        // Workers take the next point from a shared index under the lock
        var i = 0
        // Coroutines run on GlobalScope, not a scope tied to the caller; joinAll is what makes
        // this call wait for them.
        List(16) { GlobalScope.launch {
            while (true) {
                // Reading and incrementing the index under the lock hands each point to exactly
                // one worker; null ends the worker once all points are taken.
                val point = lock.withLock {
                    if(i < points.size) points[i++] else null
                } ?: break

                // Points with no usable orientation give no descriptor; the others give one per
                // orientation.
                describePoint(point, image)?.let {
                    for (orientation in it) {

                        val descriptor = DescriptorExtractor.instance.buildDescriptor(
                            point,
                            orientation,
                            image
                        )
                        // All workers share the list, so additions go through the same lock.
                        lock.withLock {
                            descriptors.addDescriptor(descriptor)
                        }
                    }
                }}
        } }.joinAll()
        return descriptors
    }

    companion object {

        /**
         * Indexed by the absolute x and y grid offsets 0 to 5; the table is symmetric, so swapping
         * the two offsets gives the same weight.
         */
        private val GAUSSIAN_TABLE = arrayOf(
            floatArrayOf(
                0.025464792f, 0.023506965f, 0.018491233f, 0.012395045f, 0.007080162f, 0.0034462847f
            ),
            floatArrayOf(
                0.023506965f, 0.021699663f, 0.01706956f, 0.011442068f, 0.006535813f, 0.0031813218f
            ),
            floatArrayOf(
                0.018491233f, 0.01706956f, 0.013427392f, 0.00900065f, 0.0051412527f, 0.0025025164f
            ),
            floatArrayOf(
                0.012395045f, 0.011442068f, 0.00900065f, 0.006033316f, 0.0034462847f, 0.0016774868f
            ),
            floatArrayOf(
                0.007080162f, 0.006535813f, 0.0051412527f, 0.0034462847f, 0.001968549f, 0.0009581957f
            ),
            floatArrayOf(
                0.0034462847f, 0.0031813218f, 0.0025025164f, 0.0016774868f, 0.0009581957f, 0.0004664039f
            )
        )

        /**
         * Indexed by absolute bin offset; the smoothing loop reads entries 0 to 10 only.
         */
        private val GAUSSIAN_WEIGHTS = floatArrayOf(
            0.07253496f,
            0.07134589f,
            0.06789436f,
            0.06250886f,
            0.055679154f,
            0.04798294f,
            0.040005915f,
            0.032270428f,
            0.025184216f,
            0.019014953f,
            0.013890096f,
            0.0098165395f
        )

        /**
         * Returns the strongest bin's angle first, then the angles of other local peaks whose
         * squared magnitude exceeds a fixed fraction of the maximum, in circular order after the
         * strongest bin.
         */
        private fun dominantOrientation(vx: FloatArray, vy: FloatArray): FloatArray? {
            val mag = FloatArray(64)
            var max = 0f
            // Stays -1 only when every magnitude is zero, and the flatness test below returns null
            // before the index is used.
            var maxIndex = -1
            var min = Float.POSITIVE_INFINITY
            for (i in 0..63) {
                val a = vx[i]
                val b = vy[i]
                val m = a * a + b * b
                mag[i] = m
                if (m > max) {
                    maxIndex = i
                    max = m
                }
                if (m < min) {
                    min = m
                }
            }
            // A flat or empty histogram has no clear direction, so the point is dropped.
            if(min >= 0.16000001f * max ) return null

            var lastMax = max
            var nPeaks = 1
            var record = true
            // First walk only counts peaks, to size the result: it goes once round the circle
            // starting after the strongest bin, and a bin counts as a peak when a rise (record
            // false) is followed by a drop.
            for (i in 0..63){
                val inspector = mag[(i + maxIndex + 1) % 64]
                if(record){
                    if(inspector > lastMax){
                        record = false
                    }
                }else{
                    if(inspector < lastMax){
                        if(lastMax > max * 0.64000005f) nPeaks++
                        record = true
                    }
                }
                lastMax = inspector
            }

            val orientations = FloatArray(nPeaks)
            orientations[0] = atan2(vy[maxIndex], vx[maxIndex])
            lastMax = max
            var offset = 1
            record = true
            // Repeats the same walk and tests, so it finds exactly nPeaks - 1 further peaks and
            // fills the array without overrunning it.
            for (i in 0..63){
                val index = (i + maxIndex + 1) % 64
                val inspector = mag[index]
                if(record){
                    if(inspector > lastMax){
                        record = false
                    }
                }else{
                    if(inspector < lastMax){
                        if(lastMax > max * 0.64000005f) {
                            // The peak is the previous bin
                            val peak = (i + maxIndex) % 64
                            orientations[offset++] = atan2(vy[peak], vx[peak])
                        }
                        record = true
                    }
                }
                lastMax = inspector
            }
            return orientations
        }

        /**
         * Returns null when dominantOrientation rejects the histogram.
         */
        private fun describePoint(point : InterestPoint, image: IntegralImage) : FloatArray?{
            val x = point.x
            val y = point.y
            val s = point.scale

            val result : FloatArray = FloatArray(2)
            // 109 is the number of offsets with xi*xi + yi*yi < 36 for xi and yi in -5..5: 11 each
            // for xi of 0, ±1, ±2 and ±3, 9 for ±4 and 7 for ±5, so 11 + 2*(11+11+11+9+7) = 109.
            val tempX = FloatArray(109)
            val tempY = FloatArray(109)

            // Sample spacing is the scale s and each response window is 4s, so both grow with the
            // point's scale.
            val windowSize = 4 * s
            var i = 0
            for (xi in -5..5){
                val xHaar = xi * s + x
                val gaussianRow = GAUSSIAN_TABLE[abs(xi)]
                for (yi in -5..5){
                    if (xi * xi + yi * yi < 36) {

                        val gaussianKernel = gaussianRow[abs(yi)]

                        // haarResponses fills result, whose two entries are used as the x and y
                        // responses here.
                        image.haarResponses(xHaar, yi * s + y, windowSize, result)

                        tempX[i] = result[0] * gaussianKernel
                        tempY[i] = result[1] * gaussianKernel
                        i++
                    }
                }
            }

            val vx = FloatArray(64)
            val vy = FloatArray(64)

            // Accumulate responses into 64 angular bins, smoothed over the neighbouring bins
            for (j in tempX.indices){
                val dx = tempX[j]
                val dy = tempY[j]

                val theta =  atan2(dy, dx)
                // Shift by 3*pi into a positive range and scale to 64 bins per turn
                val pos = ((theta + 9.424778f) * 10.185916f + 0.5f).toInt()
                // Each sample is spread over 21 bins centred on its own, weighted by distance
                // through GAUSSIAN_WEIGHTS.
                for (k in -10..10){
                    val p = (pos + k) % 64
                    val gi = GAUSSIAN_WEIGHTS[abs(k)]
                    vx[p] += dx * gi
                    vy[p] += dy * gi
                }
            }
            return dominantOrientation(vx, vy)
        }
    }


}
