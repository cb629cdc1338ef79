/*
 * Re-exports view ids under plain field names: the group list, the delete button, the photo and
 * marked counts, the progress view, and the run history and delete total fields.
 */
package app.finder.core;

import com.valsara.picadup.R;

/**
 * Views of the results and statistics screens.
 */
public final class ViewIds {
    public static final int groupList = R.id.groupList;
    public static final int deleteButton = R.id.deleteButton;
    public static final int photoCount = R.id.photoCount;
    public static final int photoMarked = R.id.photoMarked;
    public static final int progress = R.id.progress;
    public static final int firstRun = R.id.firstRun;
    public static final int lastRunText = R.id.lastRunText;
    public static final int runCount = R.id.runCount;
    public static final int delCount = R.id.delCount;
    public static final int delBytes = R.id.delBytes;
}
