/*
 * Holds two fixed integer resource id constants.
 */
package app.styles;

public final class ColorIds {
    public static final int accentColorId = 2131230812;
    public static final int primaryColorId = 2131230904;
}
