package app.storage;

import android.content.Context;

import app.singleton.SingletonHolder;

public final class PermissionManagerKt {
    public static final PermissionManager getPermissionManager(Context context) {
        SingletonHolder holder = PermissionManager.factory;
        // The application context is stored by the first call and shared afterwards.
        Context applicationContext = context.getApplicationContext();
        return (PermissionManager) holder.getInstance(applicationContext);
    }
}
