/*
 * Exposes four string resource ids from the app's R class as public static int constants for other
 * code to read.
 */
package app.styles;

import com.valsara.picadup.R;

/**
 * Texts of the about dialog.
 */
public final class StringIds {
    public static final int aboutTitleId = R.string.aboutTitle;
    public static final int copyrightId = R.string.Copyright;
    public static final int okButtonId = R.string.ok;
    public static final int privacyButtonId = R.string.privacy;
}
