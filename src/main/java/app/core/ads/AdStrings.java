/*
 * Gathers the consent title, privacy button text and privacy URL string ids under one class.
 */
package app.core.ads;

import com.valsara.picadup.R;

/**
 * Texts of the ad consent.
 */
public final class AdStrings {
    public static final int consentTitle = R.string.consentTitle;
    public static final int privacyButton = R.string.privacy;
    public static final int privacyUrl = R.string.PrivacyURL;
}
