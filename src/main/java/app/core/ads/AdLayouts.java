/*
 * Names the consent dialog layout resource for code in the ads package.
 */
package app.core.ads;

import com.valsara.picadup.R;

/**
 * Layouts of the ad consent.
 */
public final class AdLayouts {
    public static final int consentDialog = R.layout.consent_dialog;
}
