package app.filetree;

import android.content.Context;

import app.singleton.SingletonHolder;

public final class FolderModelKt {
    public static final FileTree folderModel(Context context) {
        SingletonHolder holder = FileTree.Companion;
        // The application context keeps the shared instance from holding an activity; only the
        // first call's context is used.
        Context applicationContext = context.getApplicationContext();
        return (FileTree) holder.getInstance(applicationContext);
    }
}
