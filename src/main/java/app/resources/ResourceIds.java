/*
 * Named integer resource identifiers kept as compile-time constants, so callers refer to them by
 * name.
 */
package app.resources;

public final class ResourceIds {
    public static final int activityFolderSelection = 2131492892;
    public static final int folderList = 2131492916;
    public static final int folderListItem = 2131492917;
    public static final int fragmentDirectory = 2131492918;
}
