/*
 * Holds two more fixed integer resource id constants.
 */
package app.resids;

public final class ResIdsExtra {
    public static final int firstId = 2131492919;
    public static final int secondId = 2131492920;
}
