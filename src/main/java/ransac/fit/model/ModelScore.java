/*
 * Scores a transform against all matches, with lower being better, and collects the inliers.
 * Matches whose orientation difference or scale ratio strays from the model's rotation or scale
 * add a penalty. The rest add their squared reprojection error, which grows more slowly past the
 * threshold.
 */
package ransac.fit.model;

import geometry.transform.AffineTransform;
import geometry.transform.PointF;
import ransac.fit.Match;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedList;
import java.util.List;

public final class ModelScore {
    private int inlierCount;
    private float score;
    private final LinkedList<Match> inliers;

    public ModelScore(AffineTransform model, List<Match> samples, float squaredThreshold, float scale, float rotation) {
        Intrinsics.checkNotNullParameter(model, "model");
        Intrinsics.checkNotNullParameter(samples, "samples");
        inliers = new LinkedList<>();
        float outlierPenalty = 0.0F;

        for (Match sample : samples) {
            float dif = Math.abs(sample.getAngle1() - sample.getAngle2());
            if (dif > (float) Math.PI) {
                dif -= (2.0F * (float) Math.PI);
            }

            dif = Math.abs(dif - rotation);
            if (dif > ModelConfig.companion.getMaxAngle()) {
                // The penalty starts near 1 just past the limit; four times the limit gives 2*2-1
                // = 3, which is later multiplied by the threshold.
                outlierPenalty += 2 * (float) Math.sqrt(dif / ModelConfig.companion.getMaxAngle()) - 1.0F;
                continue;
            }

            // This is an absolute difference of ratios: against scale 1.0, a ratio of 1.5 passes
            // and 1.7 does not.
            dif = Math.abs(sample.getScale1() / sample.getScale2() - scale);
            if (dif > 0.6F) {
                outlierPenalty += 2 * (float) Math.sqrt(dif / 0.6F) - 1.0F;
                continue;
            }

            PointF predictedPoint = model.transformPoint(sample.getPoint1());
            PointF receivedPoint = sample.getPoint2();

            float distanceSquared = (receivedPoint.getX() - predictedPoint.getX()) *
                    (receivedPoint.getX() - predictedPoint.getX())
                    + (receivedPoint.getY() - predictedPoint.getY()) * (receivedPoint.getY() - predictedPoint.getY());

            // distances beyond the threshold grow with their square root
            if (distanceSquared < squaredThreshold) {
                inlierCount += 1;
                inliers.add(sample);
            } else {
                // Continues the curve smoothly at the threshold t; a squared distance of 4t scores
                // 2*2t-t = 3t.
                distanceSquared = 2.0F * (float) Math.sqrt(distanceSquared * squaredThreshold) - squaredThreshold;
            }

            this.score += distanceSquared;
        }

        // Scaling by the threshold makes a just-over-limit penalty cost about the same as a match
        // sitting at the distance threshold.
        score += outlierPenalty * squaredThreshold;
    }

    public final float getScore() {
        return score;
    }

    public final int getInlierCount() {
        return inlierCount;
    }

    public final LinkedList<Match> getInliers() {
        return inliers;
    }
}
