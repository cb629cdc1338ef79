/*
 * Tests SignPartitionedIndex, which stores values under descriptors and answers radius and
 * nearest-neighbour queries. The descriptors are random 48-component unit vectors, and the
 * positive flag of each interest point decides which sign a descriptor has. near gathers every
 * value within 0.01 of a descriptor, with no limit on the count.
 */
package com.valsara.picadup

import app.model.digest.Descriptor
import app.model.digest.InterestPoint
import app.vision.index.SignPartitionedIndex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Random
import kotlin.concurrent.thread
import kotlin.math.sqrt

class IndexTest {
    /**
     * Seed 7 gives the same vectors on every run.
     */
    private val random = Random(7)

    private fun descriptor(positive: Boolean, vector: FloatArray = unitVector()) = Descriptor(InterestPoint(0f, 0f, 2f, positive), vector, 0f)

    private fun unitVector(): FloatArray {
        val v = FloatArray(48) { random.nextGaussian().toFloat() }
        // Dividing each component by the Euclidean norm gives length 1. Gaussian components spread
        // the directions evenly.
        val norm = sqrt(v.fold(0f) { sum, x -> sum + x * x })
        return FloatArray(48) { v[it] / norm }
    }

    private fun SignPartitionedIndex<Int>.near(descriptor: Descriptor) =
        ArrayList<Int>().also { findWithinDistance(descriptor, 0.01f, Int.MAX_VALUE, it) }

    @Test
    fun concurrentInsertsSplitTheLeavesAndLoseNothing() {
        val index = SignPartitionedIndex<Int>()
        val descriptors = List(4000) { descriptor(it % 2 == 0) }
        (0 until 4).map { part -> thread { for (i in part until descriptors.size step 4) index.insert(descriptors[i], i) } }.forEach { it.join() }

        // Every descriptor must find only its own index, and a depth over 2 shows the leaves
        // split.
        descriptors.forEachIndexed { i, d -> assertEquals(listOf(i), index.near(d)) }
        assertTrue(index.maxDepth() > 2)
    }

    @Test
    fun aQueryMeetsOnlyDescriptorsOfItsSign() {
        val index = SignPartitionedIndex<Int>()
        val vector = unitVector()
        index.insert(descriptor(true, vector), 1)
        assertEquals(listOf(1), index.near(descriptor(true, vector)))
        // The same vector with the other sign finds nothing.
        assertEquals(emptyList<Int>(), index.near(descriptor(false, vector)))
    }

    @Test
    fun theTwoNearestAreFoundWhenTheNearestComesFirst() {
        val index = SignPartitionedIndex<Int>()
        val query = unitVector()
        val near = unitVector()
        // Unit vectors 0.1 and 0.3 of the way from the query to another
        for ((value, t) in listOf(1 to 0.1f, 2 to 0.3f)) {
            // Blending and normalising leaves the t = 0.1 vector nearer the query than the t = 0.3
            // one. They are inserted nearest first, and findNearest must return 1 and then 2.
            val v = FloatArray(48) { query[it] * (1 - t) + near[it] * t }
            val norm = sqrt(v.fold(0f) { sum, x -> sum + x * x })
            index.insert(descriptor(true, FloatArray(48) { v[it] / norm }), value)
        }
        assertEquals(listOf(1, 2), ArrayList<Int>().also { index.findNearest(descriptor(true, query), Int.MAX_VALUE, it) })
    }

    @Test
    fun equalKeysGrowTheirLeafInsteadOfSplittingIt() {
        val index = SignPartitionedIndex<Int>()
        val vector = unitVector()
        // Two hundred identical keys all go back out, and the depth stays 1.
        repeat(200) { index.insert(descriptor(true, vector), it) }
        assertEquals((0 until 200).toList(), index.near(descriptor(true, vector)).sorted())
        assertEquals(1, index.maxDepth())
    }
}
