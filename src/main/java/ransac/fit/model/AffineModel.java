/*
 * Checks whether three matches describe a plausible similarity before fitting, and fits an affine
 * transform from exactly three of them. isConsistent rejects triples whose triangles wind in
 * opposite directions or whose scale ratios or orientation differences spread too far. On success
 * it stores the midpoint scale ratio and rotation in fields that ModelConfig.createScore reads, so
 * one instance carries state from one call to the next. fitModel rejects transforms that fold the
 * unit square.
 */
package ransac.fit.model;

import geometry.transform.AffineTransform;
import geometry.transform.PointF;
import ransac.fit.Match;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class AffineModel {
    public static final AffineChecks checks = new AffineChecks();
    private static final PointF ORIGIN = new PointF(0.0F, 0.0F);
    private static final PointF Y_AXIS = new PointF(0.0F, 1.0F);
    private static final PointF X_AXIS = new PointF(1.0F, 0.0F);
    private static final PointF UNIT = new PointF(1.0F, 1.0F);
    private float scale = Float.NaN;
    private float rotation = Float.NaN;

    public final float getRotation() {
        return rotation;
    }

    public final float getScale() {
        return scale;
    }

    public final AffineTransform fitModel(List<Match> samples) {
        Intrinsics.checkNotNullParameter(samples, "samples");

        if (samples.size() != 3) {
            throw new IllegalStateException("A 2D Affine needs 3 points");
        }

        AffineTransform transform;
        try {
            // A rejected construction yields null, just like a folding transform.
            transform = new AffineTransform(samples);
        } catch (IllegalArgumentException e) {
            return null;
        }

        return checks.isQuadConvex(transform) ? transform : null;
    }

    public final boolean isConsistent(List<Match> samples) {
        Intrinsics.checkNotNullParameter(samples, "samples");
        if (samples.size() != 3) {
            throw new IllegalStateException("A 2D Affine needs 3 points");
        }

        Match s1 = samples.get(0);
        Match s2 = samples.get(1);
        Match s3 = samples.get(2);

        // both triangles must have the same orientation
        if (checks.isCounterClockwise(s1.getPoint1(), s2.getPoint1(), s3.getPoint1())
                != checks.isCounterClockwise(s1.getPoint2(), s2.getPoint2(), s3.getPoint2())) {
            return false;
        }

        // Cleared only after the winding test, so a triple rejected by winding keeps the previous
        // values, while later rejections leave NaN.
        scale = Float.NaN;
        rotation = Float.NaN;

        float maxScaleRatio = 0.0F;
        float minScaleRatio = Float.POSITIVE_INFINITY;

        float maxAngleDiff = Float.NEGATIVE_INFINITY;
        float minAngleDiff = Float.POSITIVE_INFINITY;

        for (Match sample : samples) {
            float scaleRatio = sample.getScale1() / sample.getScale2();
            if (scaleRatio < minScaleRatio) {
                minScaleRatio = scaleRatio;
            }

            if (scaleRatio > maxScaleRatio) {
                maxScaleRatio = scaleRatio;
            }

            // Checked after each sample against the range so far; ratios 1 and 3 give 0.5 and
            // pass, while 1 and 5 give about 0.67 and fail.
            float maxRatioDiff = (maxScaleRatio - minScaleRatio) / (maxScaleRatio + minScaleRatio);
            if (maxRatioDiff > 0.6F) {
                return false;
            }

            float dif = Math.abs(sample.getAngle1() - sample.getAngle2());
            // Differences above pi are shifted down by a full turn, so 350 degrees becomes minus
            // 10.
            if (dif > (float) Math.PI) {
                dif -= (2.0F * (float) Math.PI);
            }

            if (dif < minAngleDiff) {
                minAngleDiff = dif;
            }

            if (dif > maxAngleDiff) {
                maxAngleDiff = dif;
            }

        }

        if (maxAngleDiff - minAngleDiff > ModelConfig.companion.getMaxAngle()) {
            return false;
        }

        // Midpoints of the observed ranges, not means: ratios 1, 1.2 and 2 give scale 1.5.
        scale = (maxScaleRatio + minScaleRatio) * 0.5F;
        rotation = (maxAngleDiff + minAngleDiff) * 0.5F;
        return true;
    }


    public static final class AffineChecks {
        private AffineChecks() {}

        private final boolean isCounterClockwise(PointF p1, PointF p2, PointF p3) {
            // Sign of the cross product; collinear points count as clockwise.
            return (((p2.getX() - p1.getX()) * (p3.getY() - p1.getY())) -
                    (p2.getY() - p1.getY()) * (p3.getX() - p1.getX())) > 0.0D;
        }

        private final boolean isQuadConvex(AffineTransform q) {
            PointF p1 = q.transformPoint(ORIGIN);
            PointF p2 = q.transformPoint(X_AXIS);
            PointF p3 = q.transformPoint(Y_AXIS);
            PointF p4 = q.transformPoint(UNIT);
            // Splits the image of the unit square along the diagonal from the origin to the unit
            // corner; both halves must wind the same way.
            return isCounterClockwise(p1, p2, p4) == isCounterClockwise(p1, p4, p3);
        }
    }
}
