/*
 * Pairs the slide resources: forward moves content leftwards, with the new screen in from the
 * right and the old out to the left, and back mirrors this.
 */
package app.lib.folders;

import com.valsara.picadup.R;

/**
 * Slide animations of the folder selection: forward goes into a folder, back climbs out.
 */
public final class AnimIds {
    public static final int enterForward = R.anim.slide_in_right;
    public static final int exitForward = R.anim.slide_out_left;
    public static final int enterBack = R.anim.slide_in_left;
    public static final int exitBack = R.anim.slide_out_right;
}
