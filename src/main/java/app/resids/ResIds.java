/*
 * Holds two fixed integer resource id constants.
 */
package app.resids;

public final class ResIds {
    public static final int bannerId = 2131230814;
    public static final int toolbarId = 2131230831;
}
