package app.storage;

import android.content.Context;

import app.singleton.SingletonHolder;

public final class StorageHackKt {
    public static final StorageVolumes getStorageHack(Context context) {
        SingletonHolder holder = StorageVolumes.Companion;
        // The application context is stored by the first call and shared.
        Context applicationContext = context.getApplicationContext();
        return (StorageVolumes) holder.getInstance(applicationContext);
    }
}
