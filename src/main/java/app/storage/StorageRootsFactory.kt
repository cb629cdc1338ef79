/*
 * Creates a new StorageRoots for the given context on every call.
 */
package app.storage

import android.content.Context

object StorageRootsFactory : (Context) -> StorageRoots {
    override fun invoke(context: Context): StorageRoots {
        return StorageRoots(context)
    }
}
