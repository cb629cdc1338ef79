/*
 * Remembers, for each permission name, whether it has been requested, as a boolean in the default
 * shared preferences under the name followed by ".Requested".
 */
package app.permission;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import kotlin.jvm.internal.Intrinsics;

public final class PermissionPrefs {
    public static final PermissionPrefs INSTANCE = new PermissionPrefs();

    private PermissionPrefs() {}

    private final SharedPreferences getPrefs(Context context) {
        // Uses the app's default preferences file, so these keys share it with other settings.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public final void markRequested(Context context, String permission) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(permission, "permission");
        getPrefs(context).edit().putBoolean(permission + ".Requested", true).apply();
    }

    public final boolean isRequested(Context context, String permission) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(permission, "permission");
        // False for any permission never passed to markRequested; nothing here clears the flag.
        return getPrefs(context).getBoolean(permission + ".Requested", false);
    }
}
