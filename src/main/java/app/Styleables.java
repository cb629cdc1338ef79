/*
 * Exposes the PsychedelicProgress attribute set as a plain static field.
 */
package app;

import com.valsara.picadup.R;

/**
 * Attribute sets read by the custom views.
 */
public final class Styleables {
    public static final int[] psychedelicProgress = R.styleable.PsychedelicProgress;
}
