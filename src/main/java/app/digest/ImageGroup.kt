/*
 * Holds a group of ImageBeans in a list guarded by its own lock. Each operation copies the list
 * under that lock and then works on the copy, so calls into ModelManager and file deletion run
 * without holding it. Adding an image binds the bean to this group through setGroup, while
 * clearImages and deleteImages remove beans and report selection changes to the manager.
 * refreshSelection marks every image except the largest as selected, and group ids come from one
 * shared counter.
 */
package app.digest

import app.storage.ScopedFile
import com.valsara.picadup.application.AppApplication
import java.util.concurrent.atomic.AtomicInteger

/*
* This class represents a group of related images.
* This class is thread-safe.
* */
public class ImageGroup(
    public val id: Int = idCounter.incrementAndGet()
) : Iterable<ImageBean>, Comparable<ImageGroup> {

    /**
     * Guarded by its own monitor: every read or write of it happens inside synchronized(images).
     */
    private val images = ArrayList<ImageBean>()

    public val size: Int
        get() = synchronized(images) { images.size }

    // Keep the id counter at least as large as any id in use
    init {
        if (id <= 0)
            throw IllegalArgumentException("BUG: Invalid group id $id")
        // The compare-and-set loop only raises the counter to id, never lowers it. With counter 5
        // and id 9 the counter becomes 9, so the next default id is 10; with counter 12 and id 9
        // nothing changes.
        var lastId: Int
        do {
            lastId = idCounter.get()
            if (lastId >= id)
                break
        } while (!idCounter.compareAndSet(lastId, id))
    }

    public fun addImage(img: ImageBean) {
        synchronized(images) {
            if (images.contains(img))
                throw IllegalArgumentException("Image already in the group")
            // setGroup runs before the add and throws if the bean already belongs to another
            // group, leaving the list unchanged; it also clears the bean's selection flag.
            img.setGroup(this)
            images.add(img)
        }
    }

    /*
    * Select all images but the largest one, which gets deselected
    * */
    public fun refreshSelection(manager: ModelManager) {
        // SYNC: since images is sync'ed
        val imgs = synchronized(images) { images.toTypedArray() }
        // Largest means most pixels, with ties broken by the later lastModified. If both values
        // are equal, the earlier image in list order is kept.
        var largest: ImageBean? = null
        for (img in imgs) {
            if (largest == null
                || img.pixelCount > largest.pixelCount
                || img.pixelCount == largest.pixelCount && img.lastModified > largest.lastModified
            )
                largest = img
        }
        var changed = false
        for (img in imgs) {
            val newSel = img !== largest
            if (newSel != img.isSelected) {
                // The manager's count changes only when the compare-and-set succeeds, so a flag
                // flipped concurrently is not counted twice; changed is still set so the group is
                // reported.
                if (img.trySetSelected(newSel))
                    manager.countSelected(img, newSel)
                changed = true
            }
        }
        if (changed)
            manager.updateGroupSelection(this)
    }

    override fun compareTo(other: ImageGroup): Int {
        return id.compareTo(other.id)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other is ImageGroup)
            return id == other.id
        return false
    }

    public fun getImage(index: Int): ImageBean {
        return synchronized(images) { images[index] }
    }

    /**
     * Returns the index of the first image whose path matches exactly, or -1 if none does.
     */
    public fun indexOfPath(path: String): Int {
        return synchronized(images) {
            for ((i, img) in images.withIndex()) {
                if (img.path == path)
                    return@synchronized i
            }
            -1
        }
    }

    override fun hashCode(): Int {
        return id
    }

    public fun hasSelected(): Boolean {
        return synchronized(images) { images.any { it.isSelected } }
    }

    override fun iterator(): Iterator<ImageBean> {
        // Iterates over a snapshot, so images added or removed meanwhile do not affect a running
        // loop.
        return synchronized(images) { images.toTypedArray() }.iterator()
    }

    // Whether any image path starts with the given root
    public fun hasImagesUnder(root: String): Boolean {
        return synchronized(images) { images.any { it.path.startsWith(root) } }
    }


    /*
    * Delete all selected images from the storage and from the group (this object).
    * */
    public fun deleteImages(manager: ModelManager, deleteStat: (Int, Int, Long) -> Unit) {
        var deleted = 0
        var count = 0
        var deletedImages = ArrayList<ImageBean>()

        // SYNC: since images is sync'ed
        val imgs = synchronized(images) { images.toTypedArray() }
        var sp = 0L // space to be freed
        var rem = imgs.size // count images remaining in the group
        for (d in imgs) {
            if (d.isSelected) {
                count++
                if (ScopedFile(d.file).deleteWithPermission(AppApplication.appContext)) {
                    deletedImages.add(d)
                    manager.countSelected(d, false)
                }
            }
        }

        // Sync the group content
        if (deletedImages.size > 0) synchronized(images) {
            for (d in deletedImages) {
                images.remove(d)
                ++deleted
                sp += d.length
                --rem
            }
        }

        if (count != 0)
            deleteStat(count, deleted, sp)

        if (deleted != 0) {
            // With one or no image left the group is dropped. The value passed is the group's
            // former size, negated: 3 images with 2 deleted gives rem 1, hence -1 - 2 = -3.
            if (rem <= 1) manager.deleteGroup(this, -rem - deleted)
            else manager.updateGroupContentT(this, -deleted)
        }
    }

    public fun clearImages(manager: ModelManager) {
        // SYNC: since images is sync'ed
        val imgs = synchronized(images) {
            (images.toTypedArray()).also {
                images.clear()
            }
        }

        for (img in imgs) {
            // The count is reported before setGroup(null), which clears the flag.
            if (img.isSelected)
                manager.countSelected(img, false)
            img.setGroup(null)
        }
    }

    public fun deselectAll(manager: ModelManager) {
        val sel = synchronized(images) { images.filter { it.isSelected } }
        for (bean in sel) {
            if (bean.trySetSelected(false))
                manager.countSelected(bean, false)
        }
        // Told once the flags are cleared, so observers see the new selection.
        if (sel.isNotEmpty()) {
            manager.updateGroupSelection(this)
        }
    }

    public companion object {
        /**
         * Shared by all groups; after reset the next default id is 1.
         */
        private val idCounter = AtomicInteger(0)
        public fun reset() {
            idCounter.set(0)
        }
    }
}
