/*
 * Answers whether this app holds read or write access to a document-tree root, given either a path
 * or a URI. The path overloads convert the path to a tree document URI and delegate. The URI
 * overloads reject anything that is not a tree root, then ask the context whether the calling pid
 * and uid hold the matching grant. One instance per process comes from the factory.
 */
package app.storage;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;

import app.singleton.SingletonHolder;

public final class PermissionManager {

    public static final PermissionManagerFactory factory = new PermissionManagerFactory();

    // Must be an application context
    private final Context context;

    private PermissionManager(Context context) {
        this.context = context;
        this.context.getContentResolver();
    }

    public final boolean hasReadPermission(String path) {
        return this.hasReadPermission(DocumentUris.INSTANCE.buildTreeDocumentUri(path));
    }

    public final boolean hasWritePermission(String path) {
        return this.hasWritePermission(DocumentUris.INSTANCE.buildTreeDocumentUri(path));
    }

    public final boolean hasReadPermission(Uri singleUri) {
        if (!DocumentUris.INSTANCE.isTreeRootUri(singleUri)) {
            // A non-root URI fails fast with an exception instead of returning false, so callers
            // must pass a tree root.
            throw new IllegalArgumentException("Uri " + singleUri + " is not a valid single uri");
        } else {
            // Outside a binder call, pid and uid are this process's own.
            return this.context.checkUriPermission(singleUri, Binder.getCallingPid(), Binder.getCallingUid(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public final boolean hasWritePermission(Uri singleUri) {
        if (!DocumentUris.INSTANCE.isTreeRootUri(singleUri)) {
            throw new IllegalArgumentException("Uri " + singleUri + " is not a valid single uri");
        } else {
            // Same check as the read overload but with the write flag, so a grant that covers only
            // reading yields false here.
            return this.context.checkUriPermission(singleUri, Binder.getCallingPid(), Binder.getCallingUid(),
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Builds the manager through the shared singleton holder, so the context from the first call
     * decides the instance.
     */
    public static final class PermissionManagerFactory extends SingletonHolder<PermissionManager, Context> {
        private PermissionManagerFactory() {
            super(PermissionManager::new);
        }
    }
}
