/*
 * Returns the process-wide PermissionManager, always passing the application context to its
 * factory.
 */
package app.storage;

import android.content.Context;

public final class PermissionManagerKt {
    public static final PermissionManager getPermissionManager(Context context) {
        return PermissionManager.factory.getInstance(context.getApplicationContext());
    }
}
