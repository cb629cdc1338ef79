/*
 * Builds an affine transform from any number of matches, returning null instead of propagating an
 * IllegalArgumentException from the constructor.
 */
package ransac.fit.model;

import geometry.transform.AffineTransform;
import ransac.fit.Match;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class ModelFactory {
    public final AffineTransform createModel(List<Match> samples) {
        Intrinsics.checkNotNullParameter(samples, "samples");
        AffineTransform model = null;

        try {
            model = new AffineTransform(samples);
        } catch (IllegalArgumentException e) {
        }

        return model;
    }
}
