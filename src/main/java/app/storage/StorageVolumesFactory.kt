/*
 * Creates a new StorageVolumes for the given context on every call.
 */
package app.storage

import android.content.Context

object StorageVolumesFactory : (Context) -> StorageVolumes {
    override fun invoke(context: Context): StorageVolumes {
        return StorageVolumes(context)
    }
}
