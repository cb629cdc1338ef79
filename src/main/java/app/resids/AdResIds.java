/*
 * Re-exports view ids: the ad view, buyButton and buyLatter, and the personalized and
 * non-personalized consent buttons.
 */
package app.resids;

import com.valsara.picadup.R;

/**
 * Views of the ads and of the consent dialog.
 */
public final class AdResIds {
    public static final int adViewId = R.id.adView;
    public static final int buyButton = R.id.buyButton;
    public static final int buyLatter = R.id.buyLatter;
    public static final int personalizedButton = R.id.personalizedButton;
    public static final int nonPersonalizedButton = R.id.nonPersonalizedButton;
}
