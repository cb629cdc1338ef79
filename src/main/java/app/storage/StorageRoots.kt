/*
 * Names each storage volume for display and converts between real file paths and virtual paths
 * that begin with those names. The constructor reads the volumes StorageVolumes has recorded, so
 * if that map is still empty it finds no roots and fails the primary check. Names map to real
 * paths in a map that the companion shares and keeps sorted by name, and conversions take the
 * first matching prefix in that order.
 */
package app.storage

import android.content.Context
import android.content.res.Resources
import app.singleton.SingletonHolder
import app.storage.PermissionManagerKt.getPermissionManager
import app.storage.StorageHackKt.getStorageHack
import com.valsara.picadup.R
import java.util.TreeMap

class StorageRoots internal constructor(private val context: Context) {

    private val pathChecker: PermissionManager by lazy { getPermissionManager(context) }
    val rootCount: Int
    val rootPaths: Array<String>
    val cardRootPaths: Array<String>

    init {
        getStorageHack(context)
        val resources: Resources = context.resources
        val labels: Array<String> = StorageVolumes.getLabels()
        // If there is exactly one non-primary volume it gets the plain card name. Otherwise the
        // card name gets a suffix counting from 1 in label order, so two cards become card name
        // plus 1 and plus 2.
        val extraVolumes = StorageVolumes.getVolumeCount() - 1
        var cardIndex = 1
        for (label in labels) {
            val rootPath: String = StorageVolumes.getPathForLabel(label)!!
            val rootName: String =
                when {
                    label == "primary" -> resources.getString(R.string.RootPhone)
                    extraVolumes == 1 -> resources.getString(R.string.RootCard)
                    else -> resources.getString(R.string.RootCard) + cardIndex++
                }
            roots[rootName] = rootPath
        }
        rootCount = roots.size
        rootPaths = roots.values.toTypedArray()
        val primaryRoot = roots[resources.getString(R.string.RootPhone)]
        // Throws IllegalStateException when no volume was labeled primary.
        checkNotNull(primaryRoot) { "No internal storage found" }
        val cardName = resources.getString(R.string.RootCard)
        val cardRoots = LinkedHashMap<String, String>()

        for ((key, value) in roots) {
            if (key.startsWith(cardName)) cardRoots[key] = value
        }

        cardRootPaths = cardRoots.values.toTypedArray()
    }

    fun isPathAccessible(path: String): Boolean = pathChecker.hasReadPermission(path)
    fun isPathWritable(path: String): Boolean = pathChecker.hasWritePermission(path)
    /**
     * A path starting with root name K mapped to P turns K/x into P/x. Unmatched paths come back
     * unchanged.
     */
    fun toRealPath(virtualFile: String): String {
        for ((key, value) in roots) {
            if (virtualFile.startsWith(key)) return value + virtualFile.substring(key.length)
        }

        return virtualFile
    }

    fun toVirtualPath(realFile: String): String {
        for ((key, value) in roots) {
            if (realFile.startsWith(value)) return key + realFile.substring(value.length)
        }

        return realFile
    }

    companion object Companion : SingletonHolder<StorageRoots, Context>(StorageRootsFactory) {
        private val roots = TreeMap<String, String>()
    }
}
