package app.storage;

import android.content.Context;

import app.singleton.SingletonHolder;

public final class StorageManagerKt {
    public static final StorageRoots getStorageManager(Context context) {
        SingletonHolder holder = StorageRoots.Companion;
        // The application context is stored by the first call and shared.
        Context applicationContext = context.getApplicationContext();
        return (StorageRoots) holder.getInstance(applicationContext);
    }
}
