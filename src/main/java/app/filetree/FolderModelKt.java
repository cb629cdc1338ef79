/*
 * Returns the shared FileTree, always keyed on the application context whatever context the caller
 * passes.
 */
package app.filetree;

import android.content.Context;

public final class FolderModelKt {
    public static final FileTree folderModel(Context context) {
        return FileTree.Companion.getInstance(context.getApplicationContext());
    }
}
