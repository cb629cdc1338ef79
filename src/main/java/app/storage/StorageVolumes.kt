/*
 * Records the device's storage volumes as a sorted map from label to absolute mount path. The
 * primary volume is labeled primary and every other volume is labeled with its UUID. The companion
 * looks up the needed platform methods by reflection when first loaded, and onCreated then fills
 * the map. Until onCreated runs, every lookup sees an empty map.
 */
package app.storage

import android.content.Context
import android.os.Build
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import app.singleton.SingletonHolder
import java.io.File
import java.lang.reflect.Method
import java.util.TreeMap

class StorageVolumes internal constructor(context: Context) {

    companion object Companion : SingletonHolder<StorageVolumes, Context>(StorageVolumesFactory) {

        private lateinit var volumeListMethod: Method
        private lateinit var volumePathMethod: Method
        private lateinit var isPrimaryMethod: Method
        private lateinit var uuidMethod: Method
        private val volumePaths = TreeMap<String, String>()
        private lateinit var pathFileMethod: Method
        private lateinit var storageManager: StorageManager

        init {
            // From API 24 only getPathFile is looked up, because the volume list, primary flag and
            // UUID are called directly there. Older releases reach all four through reflection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pathFileMethod = StorageVolume::class.java.getMethod("getPathFile")
            } else {
                volumeListMethod = StorageManager::class.java.getMethod("getVolumeList")
                val storageVolumeClazz: Class<*> = Class.forName("android.os.storage.StorageVolume")
                volumePathMethod = storageVolumeClazz.getMethod("getPath")
                isPrimaryMethod = storageVolumeClazz.getMethod("isPrimary")
                uuidMethod = storageVolumeClazz.getMethod("getUuid")
            }
        }

        /**
         * Counts labeled volumes, the primary one included.
         */
        fun getVolumeCount() = volumePaths.size
        fun getLabels() = volumePaths.keys.toTypedArray()
        /**
         * Returns the label of the first volume, in label order, whose path is a prefix of the
         * given path, or null.
         */
        fun findLabelForPath(path: String): String? {
            for ((key, value) in volumePaths) {
                if (path.startsWith(value)) {
                    return key
                }
            }
            return null
        }

        fun getPathForLabel(volumeLabel: String) = volumePaths[volumeLabel]

        override fun onCreated(context: Context) {
            storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val volumes: List<StorageVolume> = storageManager.storageVolumes
                for (volume in volumes) {
                    val file: File = pathFileMethod.invoke(volume) as File
                    val path = file.absolutePath

                    if (volume.isPrimary) {
                        volumePaths["primary"] = path
                    } else {
                        val uuid = volume.uuid
                        // Non-primary volumes without a UUID are left out, so they get no label
                        // and no root.
                        if (uuid != null) {
                            volumePaths[uuid] = path
                        }
                    }
                }
            } else {
                val volumes: Array<StorageVolume> = volumeListMethod.invoke(storageManager) as Array<StorageVolume>
                for (volume in volumes) {
                    val path = volumePathMethod.invoke(volume) as String
                    val isPrimary = isPrimaryMethod.invoke(volume) as Boolean
                    if (isPrimary) {
                        volumePaths["primary"] = path
                    } else {
                        val uuid = uuidMethod.invoke(volume) as String?
                        if (uuid != null) {
                            volumePaths[uuid] = path
                        }
                    }
                }
            }
        }
    }
}
