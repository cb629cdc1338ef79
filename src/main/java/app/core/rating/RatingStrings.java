/*
 * Gathers the string ids of the rating dialog: its title and message, and the rate, never and
 * later button texts.
 */
package app.core.rating;

import com.valsara.picadup.R;

/**
 * Texts of the rating dialog.
 */
public final class RatingStrings {
    public static final int titleText = R.string.rateTitle;
    public static final int messageText = R.string.rateMessage;
    public static final int rateButton = R.string.rateNow;
    public static final int neverButton = R.string.rateNever;
    public static final int laterButton = R.string.rateLater;
}
