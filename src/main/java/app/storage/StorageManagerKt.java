/*
 * Returns the shared StorageRoots, always keyed on the application context whatever context is
 * passed.
 */
package app.storage;

import android.content.Context;

public final class StorageManagerKt {
    public static final StorageRoots getStorageManager(Context context) {
        return StorageRoots.Companion.getInstance(context.getApplicationContext());
    }
}
