/*
 * Finds interest points in an integral image across scale. Four response layers with filter sizes
 * 9, 15, 21 and 27 are built concurrently at half resolution. Each cell holds a determinant-style
 * response and a signed squared trace term, both computed from box sums by HessianFilter. Two
 * triplets of adjacent layers are scanned, and a middle-layer cell must pass strength and ratio
 * tests and beat all 26 neighbours. Survivors are refined to sub-cell position and scale by
 * solving a 3x3 system with the companion helpers, and a TreeMap keyed by response keeps the 512
 * strongest.
 */
package app.model.digest

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import java.util.TreeMap
import kotlin.math.abs

internal class Detector {
    /**
     * Holds one filter size's responses on a grid half the image size; layers are compared cell by
     * cell, so all four must share width and height.
     */
    private class ResponseLayer(image: IntegralImage, val filterSize: Int){
        val width = image.width / 2
        val height = image.height / 2
        /**
         * Cells within border of an edge are never written and stay 0.
         */
        val responses = FloatArray(width * height)
        val gradients = FloatArray(width * height)
        /**
         * Margin where the filter would reach past the image, e.g. 4 for size 9 and 13 for size
         * 27.
         */
        val border = filterSize shr 1

        init {
            // Radius maps the filter size to a box size of filterSize/3, e.g. 9 gives radius 1
            // (size 3) and 27 gives radius 4 (size 9).
            val f = HessianFilter(image, (filterSize / 3 - 1) / 2)
            val result = FloatArray(2)
            // the image is sampled at every second pixel: cell x of the layer reads image pixel 2x
            var imageY = 2 * border
            for (y in border until height - border) {
                var index = y * width + border
                var imageX = 2 * border
                var x = border
                while (x < width - border) {
                    f.computeResponse(imageX, imageY, result)
                    this.responses[index] = result[0]
                    this.gradients[index++] = result[1]
                    imageX += 2
                    x++
                }
                imageY += 2
            }
        }
    }

    suspend fun getInterestPointsS(image: IntegralImage): Array<InterestPoint>{
        // The four layers are independent, so they are computed in parallel and awaited before any
        // comparison.
        val job9 = GlobalScope.async{ ResponseLayer(image, 9) }
        val job15 = GlobalScope.async{ ResponseLayer(image, 15) }
        val job21 = GlobalScope.async{ ResponseLayer(image, 21) }
        val job27 = GlobalScope.async{ ResponseLayer(image, 27) }
        val layers = arrayOf(job9.await(), job15.await(), job21.await(), job27.await())
        val width = layers[0].width
        val height = layers[0].height
        val ips = TreeMap<Float, InterestPoint>()
        // Only consulted once 512 points are held; it then equals the smallest kept response.
        var minThreshold = Float.MAX_VALUE

        val shape = FloatArray(3)
        val hessian = FloatArray(6)
        // Index 0 compares layers 9/15/21 around 15, and index 1 compares 15/21/27 around 21.
        repeat(2){ index ->
            val lower = layers[index]
            val middle = layers[index+1]
            val upper = layers[index+2]
            // The upper layer has the widest unwritten margin, and the extra 1 keeps every ±1
            // neighbour inside it, e.g. 10+1 = 11 for size 21.
            val border = upper.border + 1
            for(y in border until height-1 - border){
                val rowStart = y * width
                var x = border
                while(x < width-1 - border){
                    val candidate = rowStart + x
                    val hessianValue = middle.responses[candidate]
                    // Rejects weak responses below 800, and cells whose absolute trace term is at
                    // least 12.1 times the response, e.g. response 1000 with trace term -12100.
                    if(hessianValue < 800f || middle.gradients[candidate].run { if(this>0) this else -this }.let { it >= hessianValue*12.1f }){
                        x++
                        continue
                    }
                    // When full, only a response above the current weakest can displace anything,
                    // so the neighbour test is skipped otherwise.
                    if(ips.size < 512 || hessianValue > minThreshold) {
                        var available = true

                        // The candidate must be strictly greater than its 26 neighbours across
                        // the three layers. Any tie rejects it.
                        neighbours@ for (dy in rowStart - width..rowStart + width step width) {
                            for (dx in x-1..x+1) {
                                // && binds tighter than ||, so the centre cell is skipped only in
                                // the middle layer; the centre of the upper and lower layers is
                                // still compared.
                                if(
                                    hessianValue <= upper.responses[dy + dx]
                                    || hessianValue <= lower.responses[dy + dx]
                                    || dy + dx != candidate
                                    && hessianValue <= middle.responses[dy + dx]){
                                    available = false
                                    break@neighbours
                                }
                            }
                        }
                        if(available){
                            // Central differences give the gradient in x, y and layer direction.
                            shape[0] = (middle.responses[candidate+1] - middle.responses[candidate-1]) * 0.5f
                            shape[1] = (middle.responses[candidate + width] - middle.responses[candidate - width]) * 0.5f
                            shape[2] = (upper.responses[candidate] - lower.responses[candidate]) * 0.5f
                            // The symmetric 3x3 matrix is packed as xx, xy, xs, yy, ys, ss in
                            // indices 0 to 5, the layout invertSymmetric and multiplySymmetric
                            // expect.
                            hessian[0] = middle.responses[candidate + 1] + middle.responses[candidate - 1] - 2.0f * hessianValue
                            hessian[3] = middle.responses[candidate + width] + middle.responses[candidate - width] - 2.0f * hessianValue
                            hessian[5] = upper.responses[candidate] + lower.responses[candidate] - 2.0f * hessianValue
                            hessian[1] = (middle.responses[candidate + width + 1] - middle.responses[candidate + width - 1] - middle.responses[candidate - width + 1] + middle.responses[candidate - width - 1]) * 0.25f
                            hessian[2] = (upper.responses[candidate + 1] - upper.responses[candidate - 1] - lower.responses[candidate + 1] + lower.responses[candidate - 1]) * 0.25f
                            hessian[4] = (upper.responses[candidate + width] - upper.responses[candidate - width] - lower.responses[candidate + width] + lower.responses[candidate - width]) * 0.25f

                            // shape becomes inverse(H)·g, so its negation is the offset from the
                            // cell to the fitted extremum.
                            if(invertSymmetric(hessian)){
                                multiplySymmetric(hessian, shape)

                                val offsetX = -shape[0]
                                val offsetY = -shape[1]
                                val scale = -shape[2]
                                // An offset of half a cell or more in any axis means the peak
                                // belongs to another cell, so the point is dropped.
                                if(abs(offsetX) < 0.51f && abs(offsetY) < 0.51f && abs(scale) < 0.51f){
                                    // Layer cells map back to image pixels by doubling. Scale
                                    // steps of 6 match the filter size spacing, so middle size 15
                                    // with zero offset gives 0.1333·15 ≈ 2.0.
                                    val point = InterestPoint(
                                        2f * (x + offsetX),
                                        2f * (y + offsetY),
                                        0.1333f * (middle.filterSize + 6f*scale),
                                        middle.gradients[candidate] >= 0.0f
                                    )
                                    // An equal response overwrites the earlier point under the
                                    // same key, leaving the size unchanged.
                                    ips[hessianValue] = point
                                    // Overflow to 513 evicts the weakest key and resets the
                                    // threshold to the new weakest.
                                    if(ips.size > 512){
                                        ips.remove(ips.firstKey())
                                        minThreshold = ips.firstKey()
                                    }
                                    else if(hessianValue < minThreshold)
                                        minThreshold = hessianValue
                                }
                            }
                        }
                    }
                    x++
                }
            }
        }
        // TreeMap values come out in ascending response order, weakest first.
        return ips.values.toTypedArray()
    }

    /**
     * For size 9, radius 1 gives size 3, lobe 9, span 5, halfLobe 4, offset 2 and half 2.
     */
    private class HessianFilter(private val image: IntegralImage, private val radius: Int){
        private val size = 2 * radius + 1
        private val lobe = 3 * size
        private val normFactor = 1.0f / (lobe * lobe)
        private val half = radius + 1
        private val offset = radius * 2
        private val span = size * 2 - 1
        private val halfLobe = lobe shr 1
        private val invLobe = 1.0f / lobe

        /**
         * For lobe 9 this passes x-4, y-2, 9, 5, a strip centred on (x, y); boxSumY swaps the
         * roles of the axes.
         */
        private fun boxSumX(x: Int, y: Int, w: Int, shift: Int) =
            this.image.boxSum(x-shift, y-this.offset, w, this.span)

        private fun boxSumY(x: Int, y: Int, h: Int, shift: Int) =
            this.image.boxSum(x-this.offset, y-shift, this.span, h)

        private fun boxSumSquare(x: Int, y: Int) =
            this.image.boxSum(x - this.radius, y - this.radius, this.size, this.size)

        fun computeResponse(x: Int, y: Int, results: FloatArray){
            // Outer strip minus three times the central box of the same height.
            val dx = this.boxSumX(x,y, this.lobe, this.halfLobe) - this.boxSumX(x,y, this.size, this.radius)*3f
            val dy = this.boxSumY(x, y, this.lobe, this.halfLobe) - this.boxSumY(x, y, this.size, this.radius)*3f
            // Diagonal boxes add and anti-diagonal boxes subtract, giving the mixed term.
            val corner = this.boxSumSquare(x-this.half, y-this.half) + this.boxSumSquare(x+this.half, y+this.half) -
                this.boxSumSquare(x+this.half, y-this.half) - this.boxSumSquare(x-this.half, y+this.half)
            // Normalised by the squared lobe so that different filter sizes can be compared.
            results[0] = (dx*dy - 0.831744f*corner*corner)*this.normFactor
            results[1] = (dx+dy)*this.invLobe
            // Squares while keeping the sign, e.g. -2 becomes -4.
            results[1] = with(results[1]){this * if(this>0)this else -this}
        }
    }

    companion object {
        /**
         * Inverts in place a symmetric matrix packed as a,b,c,d,e,f = [a b c; b d e; c e f] using
         * cofactors, and writes the inverse back in the same packing.
         */
        fun invertSymmetric(mat: FloatArray): Boolean {
            val a = mat[0]
            val b = mat[1]
            val c = mat[2]
            val d = mat[3]
            val e = mat[4]
            val f = mat[5]
            val n0 = (d * f - e * e)
            val n1 = (b * f - c * e)
            val n2 = (b * e - c * d)
            val det = a * n0 - b * n1 + c * n2
            // A near-singular matrix returns false with mat untouched.
            if (abs(det) < 1.0e-6f) return false
            val idet = 1.0f / det
            val n3 = (e * a - c * b)*idet
            mat[0] = n0*idet
            mat[1] = -n1*idet
            mat[2] = n2*idet
            mat[3] = (f * a - c * c)*idet
            mat[4] = -n3
            mat[5] = (a * d - b * b)*idet

            return true
        }

        /**
         * Multiplies the packed symmetric matrix by vec in place.
         */
        fun multiplySymmetric(mat: FloatArray, vec: FloatArray) {
            // Inputs are copied first, because each output row reads all three original
            // components.
            val x = vec[0]
            val y = vec[1]
            val z = vec[2]
            val m1 = mat[1]
            val m2 = mat[2]
            val m4 = mat[4]
            vec[0] = mat[0] * x + m1 * y + m2 * z
            vec[1] = m1 * x + mat[3] * y + m4 * z
            vec[2] = m2 * x + m4 * y + mat[5] * z
        }
    }
}
