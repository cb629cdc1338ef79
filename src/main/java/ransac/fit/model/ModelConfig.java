/*
 * Holds the fixed sampling settings, three samples per draw and two minimum inliers, along with
 * the squared inlier distance and the single AffineModel and ModelFactory shared by every caller
 * of this config.
 */
package ransac.fit.model;

import geometry.transform.AffineTransform;
import ransac.fit.Match;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class ModelConfig {
    public static final ModelConfigCompanion companion = new ModelConfigCompanion();

    /**
     * Fifteen degrees, about 0.262 radians, used both as the spread limit for a triple and as the
     * per-match angle tolerance in scoring.
     */
    private static final float MAX_ANGLE = (float) Math.toRadians(15.0D);

    private final float squaredDistance;

    private final AffineModel affineModel;
    private final ModelFactory modelFactory;

    public ModelConfig(float distance) {
        // A distance of 3 is stored as 9.
        squaredDistance = (distance * distance);
        affineModel = new AffineModel();
        modelFactory = new ModelFactory();
    }

    public final AffineModel getAffineModel() {
        return affineModel;
    }

    public final int getMinInliers() {
        return 2;
    }

    public final int getSampleCount() {
        return 3;
    }

    public final ModelFactory getModelFactory() {
        return modelFactory;
    }

    public final ModelScore createScore(AffineTransform model, List<Match> samples) {
        Intrinsics.checkNotNullParameter(model, "model");
        Intrinsics.checkNotNullParameter(samples, "samples");
        // Scale and rotation are whatever the shared AffineModel last stored, so isConsistent must
        // succeed before this is called.
        return new ModelScore(model, samples, squaredDistance, affineModel.getScale(), affineModel.getRotation());
    }


    public static final class ModelConfigCompanion {

        private ModelConfigCompanion() {}

        public final float getMaxAngle() {
            return MAX_ANGLE;
        }
    }
}
