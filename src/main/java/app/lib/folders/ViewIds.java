/*
 * Re-exports the folder screen's view ids: the directory and folder list containers, the
 * file-folder layout, the parent entry and its name, the confirm button and the all-check box.
 */
package app.lib.folders;

import com.valsara.picadup.R;

/**
 * Views of the folder selection screen.
 */
public final class ViewIds {
    public static final int directoryContainer = R.id.directoryContainer;
    public static final int confirmButton = R.id.confirmButton;
    public static final int folderListContainer = R.id.folderListContainer;
    public static final int fileFolderLayout = R.id.fileFolderLayout;
    public static final int parentFiles = R.id.parentFiles;
    public static final int parentDirName = R.id.parentDirName;
    public static final int allCheck = R.id.allCheck;
}
