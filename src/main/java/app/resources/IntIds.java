/*
 * Holds one named integer resource identifier as a compile-time constant.
 */
package app.resources;

public final class IntIds {
    public static final int resourceId = 2130969352;
}
