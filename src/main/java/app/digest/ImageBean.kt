package app.digest

import android.graphics.Bitmap
import app.model.digest.DescriptorList
import app.model.digest.DigestCache
import image.loader.BitmapLoader
import java.io.File
import java.lang.ref.SoftReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/*
* Part of the trio: computed digest -> image -> group of images.
* */
public class ImageBean : Comparable<ImageBean> {
    /*
    * The image file.
    * Used to access image data.
    * */
    public val file: File
    public val path: String

    @Volatile
    public var group: ImageGroup? = null
        // Change this whenever this image is (un)grouped
        private set

    // Those are immutable.
    public val length: Long
    public val lastModified: Long

    /*
    * Whether the image is selected for deletion from storage;
    * reset whenever the image changes its group.
    * */
    private val selected = AtomicBoolean(false)

    public val pixelCount by lazy {
        synchronized(this) {
            val dim = BitmapLoader.INSTANCE.getImageSize(path)
            // Widening before multiplying avoids Int overflow; for example, 50000 x 50000 =
            // 2,500,000,000. A negative product is clamped to 0.
            val pc = dim.x.toLong()*dim.y
            if (pc < 0) 0L
            else pc
        }
    }

    /*
    * Digested item.
    * */
    public var digestType: Char = 'N'
        private set

    @Volatile
    public var digestValue = -1
        private set

    public val isSelected: Boolean
        get() = selected.get()

    /**
     * Throws unless this image belongs to g.
     */
    public fun removeFromGroup(g: ImageGroup): Boolean {
        synchronized(this) {
            if (this.group != g)
                throw IllegalArgumentException("ImageBean does not belong to the group")
            // Read before setGroup(null), which clears the flag.
            val deselected = trySetSelected(false)
            setGroup(null)
            return deselected
        }
    }

    public override fun compareTo(other: ImageBean): Int {
        return path.compareTo(other.path)
    }

    public constructor(name: String, bmp: Bitmap? = null) {
        file = File(name)
        path = file.absolutePath
        // File.length() and lastModified() return 0 for a missing file.
        length = file.length()
        lastModified = file.lastModified()
        // Prime bitmap cache
        bitmapRef = SoftReference(bmp)
    }

    /**
     * Equality and hashCode go by path, consistent with compareTo.
     */
    public override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other is ImageBean)
            return path == other.path
        return false
    }

    private val loadRequests = Semaphore(1)

    @Volatile
    private var bitmapRef: SoftReference<Bitmap?> = SoftReference(null)

    /*
    * Returns the cached bitmap at once if it is larger than maxSize. Otherwise the bitmap
    * is loaded in the background, one load at a time, and handed over on the main thread.
    * */
    public fun getBitmapU(maxSize: Int, onBitmapU: (ImageBean, Bitmap?) -> Unit) {
        // The local 'bitmapRef' may change, and this function must be reentrant, so we
        // capture the current bitmap from the soft reference in a local variable.
        val bmp = bitmapRef.get()
        // A cached bitmap is served only when it is strictly larger than maxSize. Otherwise it is
        // reloaded.
        if (bmp != null && max(bmp.width, bmp.height) > maxSize) {
            // Returned bitmap may be larger than requested
            onBitmapU(this, bmp)
        } else {
            GlobalScope.launch {
                // The permit is released on the main thread after bitmapRef is stored, so the next
                // waiting load sees it. A failed load stores null, dropping any cached bitmap.
                loadRequests.acquire()
                val loaded: Bitmap? = try {
                    // Check again if it's already loaded for efficiency,
                    // could be loaded during "acquire()"
                    // Ignore small bitmaps in the cache
                    var loadedBmp = bitmapRef.get()
                    if (loadedBmp != null && max(loadedBmp.width, loadedBmp.height) <= maxSize)
                        loadedBmp = null
                    loadedBmp ?: BitmapLoader.INSTANCE.loadBitmap(path, maxSize, false)
                } catch(e: Throwable) {
                    null
                }
                withContext(Dispatchers.Main) {
                    bitmapRef = SoftReference(loaded)
                    // Let the next load proceed
                    loadRequests.release()
                    onBitmapU(this@ImageBean, loaded)
                }
            }
        }
    }

    // Cached, loaded on first use.
    private var digestRef: SoftReference<DescriptorList?> = SoftReference(null)
    public fun getDigest(): DescriptorList? {
        // Lock-free fast path; the check is repeated under the lock.
        digestRef.get()?.also { return it }
        // Compute; use synchronization to avoid creating more than one digest object
        synchronized(this) {
            digestRef.get()?.also { return it }
            val dl = DigestCache.loadDescriptor(path, -1)
            digestRef = SoftReference(dl)
            return dl
        }
    }

    public fun setDigest(digest: DescriptorList) {
        synchronized(this) {
            digestValue = digest.index
            digestType = digest.tag
            digestRef = SoftReference(digest)
        }
    }

    public override fun hashCode(): Int {
        return path.hashCode()
    }

    public fun trySetSelected(value: Boolean): Boolean {
        // Returns true only if this call changed the flag, so each change is counted once.
        return selected.compareAndSet(!value, value)
    }

    public fun setGroup(grp: ImageGroup?) {
        // Reassigning the same group returns early and keeps the selection.
        if (group == grp)
            return
        synchronized(this) {
            // An image must be ungrouped before joining another group. Every change of group
            // clears the selection.
            if (grp != null && group != null)
                throw IllegalStateException("ImageBean already in a group")
            group = grp
            selected.set(false)
        }
    }

    override fun toString(): String {
        return path
    }
}
