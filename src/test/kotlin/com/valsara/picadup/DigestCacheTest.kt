/*
 * Checks that DigestCache keeps a descriptor list for an image and returns it only under matching
 * conditions. A single descriptor is saved for a 100-byte image at size 480 and read back field by
 * field. The load must then fail for a different size, after one byte is appended to the cache
 * file, and after the image's modification time moves back five seconds.
 */
package com.valsara.picadup

import app.model.digest.Descriptor
import app.model.digest.DescriptorList
import app.model.digest.DigestCache
import app.model.digest.InterestPoint
import com.valsara.picadup.application.AppApplication
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DigestCacheTest {
    @Test
    fun aDigestReadsBackOnlyWhileItsImageVersionAndFileAreIntact() {
        val image = File(TestDevice.primaryStorage(), "a.jpg").apply { writeBytes(ByteArray(100)) }
        val digest = DescriptorList(640, 480)
        digest.addDescriptor(Descriptor(InterestPoint(1f, 2f, 3f, true), floatArrayOf(0.6f, 0.8f), 0.5f))
        DigestCache.saveDescriptor(image.path, digest, 480)

        val back = DigestCache.loadDescriptor(image.path, 480)!!
        val point = back.single()
        assertEquals(listOf(640, 480, 1), listOf(back.width, back.height, back.size()))
        assertEquals(InterestPoint(1f, 2f, 3f, true), point.interestPoint)
        assertArrayEquals(floatArrayOf(0.6f, 0.8f), point.vector, 0f)
        // A request for 320 misses a list saved at 480, while -1 loads it whatever the size.
        assertNull(DigestCache.loadDescriptor(image.path, 320))
        assertEquals(1, DigestCache.loadDescriptor(image.path, -1)!!.size())

        // updateHeader rewrites index and tag in place, and the list still loads at 480.
        DigestCache.updateHeader(image, 7, 'X')
        assertEquals(7 to 'X', DigestCache.loadDescriptor(image.path, 480)!!.let { it.index to it.tag })

        // The cache file lives under the app data directory at the image's absolute path plus
        // .dgst.
        val file = File(AppApplication.appDataDir, image.absolutePath + ".dgst")
        file.appendBytes(byteArrayOf(0))
        assertNull(DigestCache.loadDescriptor(image.path, 480))
        // The list is saved again first, so the null that follows comes only from the older
        // modification time.
        DigestCache.saveDescriptor(image.path, digest, 480)
        image.setLastModified(image.lastModified() - 5000)
        assertNull(DigestCache.loadDescriptor(image.path, 480))
    }
}
