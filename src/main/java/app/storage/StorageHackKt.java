/*
 * Returns the shared StorageVolumes, always keyed on the application context whatever context is
 * passed.
 */
package app.storage;

import android.content.Context;

public final class StorageHackKt {
    public static final StorageVolumes getStorageHack(Context context) {
        return StorageVolumes.Companion.getInstance(context.getApplicationContext());
    }
}
