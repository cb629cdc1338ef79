/*
 * Holds the close string's id as the negative button text for dialogs.
 */
package app.billing;

import com.valsara.picadup.R;

/**
 * Button texts of the complaint dialogs.
 */
public final class DialogIds {
    public static final int negativeButtonId = R.string.close;
}
