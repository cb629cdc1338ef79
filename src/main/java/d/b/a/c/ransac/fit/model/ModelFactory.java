package d.b.a.c.ransac.fit.model;

import geometry.transform.AffineTransform;
import d.b.a.c.ransac.fit.Match;

import e.b0.c.k;

import java.util.List;

public final class ModelFactory {
    /**
     * Accepts any number of matches, e.g. all inliers. Returns null when the constructor throws
     * IllegalArgumentException.
     */
    public final AffineTransform createModel(List<Match> samples) {
        k.e(samples, "samples");
        AffineTransform elaboration = null;

        try {
            elaboration = new AffineTransform(samples);
        } catch (IllegalArgumentException e) {
        }

        return elaboration;
    }
}
