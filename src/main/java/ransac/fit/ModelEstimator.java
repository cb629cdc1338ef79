/*
 * Estimates an affine transform between matched points by random sampling. Callers add matches
 * with addSamples, then call estimate. It repeatedly draws three distinct matches, keeps only
 * triples the shared AffineModel finds consistent, fits and scores them against every stored
 * match, and refits on the inliers whenever a candidate beats the best so far. The inner
 * SampleSelector reads the same sample list and shrinks its iteration limit as the best inlier
 * fraction grows; the result is read back through getBestModel.
 */
package ransac.fit;

import geometry.transform.AffineTransform;
import ransac.fit.model.AffineModel;
import ransac.fit.model.ModelConfig;
import ransac.fit.model.ModelScore;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

public final class ModelEstimator {
    private static final Random RANDOM = new Random();
    private final ArrayList<Match> samples = new ArrayList<>();
    private int minSamples;
    private final ModelConfig metaModel;
    private AffineTransform bestModel;
    private List<Match> bestInliers;

    private float bestScore;

    public ModelEstimator(ModelConfig metaModel) {
        Intrinsics.checkNotNullParameter(metaModel, "metaModel");
        bestInliers = new ArrayList<>(0);
        bestScore = Float.POSITIVE_INFINITY;
        this.metaModel = metaModel;

        if (metaModel.getSampleCount() < metaModel.getMinInliers()) {
            throw new IllegalArgumentException("Maximum samples from inliets must be lower or equal to minimum model sample count.");
        }
    }

    public final void addSamples(Collection<Match> c) {
        Intrinsics.checkNotNullParameter(c, "c");
        samples.addAll(c);
    }

    public final void clearSamples() {
        samples.clear();
    }

    public final boolean estimate(long timeoutMs) {
        // Best state is reset on each call, so the result of an earlier estimate is lost even if
        // this one fails.
        minSamples = metaModel.getSampleCount();
        bestModel = null;
        bestInliers = new ArrayList<>(0);
        bestScore = Float.POSITIVE_INFINITY;

        // Its iteration limit comes from the sample list as it stands now, so samples must be
        // added before estimate is called.
        SampleSelector sampleSelector = new SampleSelector();
        ArrayList<Match> modelSamples = new ArrayList<>(minSamples);

        // With three samples per draw, at least six matches are needed.
        if (samples.size() < minSamples * 2) {
            return false;
        }

        // A zero or negative timeout means one hour.
        long timeToEnd = System.currentTimeMillis() + (timeoutMs <= 0 ? 3600000L : timeoutMs);
        while (sampleSelector.hasNextIteration()) {
            if (System.currentTimeMillis() > timeToEnd) {
                return false;
            }

            modelSamples.clear();
            sampleSelector.drawSamples(modelSamples);

            AffineModel affineModel = metaModel.getAffineModel();
            // isConsistent also sets the scale and rotation that createScore reads. It must
            // therefore run before scoring, and the refit below reuses the same values.
            if (!affineModel.isConsistent(modelSamples)) {
                continue;
            }
            AffineTransform fitModel = affineModel.fitModel(modelSamples);
            if (fitModel != null) {
                ModelScore score = metaModel.createScore(fitModel, samples);

                if (updateBest(fitModel, score)) {
                    sampleSelector.updateFromScore(score);

                    // refit on all inliers of the new best model
                    AffineTransform refit = metaModel.getModelFactory().createModel(bestInliers);

                    if (refit != null) {
                        ModelScore refitScore = metaModel.createScore(refit, samples);
                        if (updateBest(refit, refitScore)) {
                            sampleSelector.updateFromScore(refitScore);
                        }
                    }
                }
            }
        }

        // True only means the iterations ran out before the timeout; getBestModel can still be
        // null if no candidate ever qualified.
        return true;
    }

    private final boolean updateBest(AffineTransform model, ModelScore modelScore) {
        float score = modelScore.getScore();
        int inliers = modelScore.getInlierCount();

        // Lower scores are better, and a candidate must have at least minSamples inliers.
        if (score >= bestScore || inliers < minSamples) {
            return false;
        }

        bestModel = model;
        bestScore = modelScore.getScore();
        bestInliers = modelScore.getInliers();
        // Raising the bar to the new inlier count means a later model with 10 inliers cannot
        // replace one with 12, even with a lower score.
        minSamples = inliers;
        return true;
    }

    public final int getMinSamples() {
        return minSamples;
    }

    public final ModelConfig getMetaModel() {
        return metaModel;
    }

    public final AffineTransform getBestModel() {
        return bestModel;
    }


    private final class SampleSelector extends IterationLimit {

        public void drawSamples(List<Match> samples) {
            Intrinsics.checkNotNullParameter(samples, "samples");

            int limit = metaModel.getSampleCount();
            int size = ModelEstimator.this.samples.size();

            // Draws with replacement and discards repeats; Match does not override equals, so a
            // repeat is the same object. The stored list must therefore hold at least three
            // distinct objects or this loop never returns.
            while (true) {
                if (samples.size() >= limit) {
                    return;
                }

                Match sample = ModelEstimator.this.samples.get(ModelEstimator.RANDOM.nextInt(size));
                Intrinsics.checkNotNullExpressionValue(sample, "fullSampleSet[RAND.nextInt(setSize)]");

                if (!samples.contains(sample)) {
                    samples.add(sample);
                }
            }
        }
    }

    private abstract class IterationLimit {
        /**
         * Natural log of 0.01, the accepted chance of never drawing an all-inlier triple.
         */
        private final double logFailure = StrictMath.log(1.0D - 0.99D);
        private int iterationCount;
        private int maxIterations;

        public IterationLimit() {
            setMaxIterations((double) metaModel.getSampleCount() / ModelEstimator.this.samples.size());
        }

        // iterations needed to draw an all-inlier sample with 99% confidence, capped at 1000000
        public final void setMaxIterations(double probValid) {
            // Inlier fraction 0.5 gives 0.125 per triple, and log(0.01)/log(0.875) is about 34.5,
            // so 35 iterations; a fraction of 0.1 gives 4603, and a fraction of 1 gives 1.
            maxIterations = (int) (this.logFailure / StrictMath.log(1.0D - StrictMath.pow(probValid, metaModel.getSampleCount()))) + 1;
            // Tiny fractions make the quotient huge; the cast saturates at the int maximum and the
            // added one wraps negative, which this clamp also catches.
            if (maxIterations < 0 || maxIterations > 1000000) {
                maxIterations = 1000000;
            }
        }

        public boolean hasNextIteration() {
            boolean pass = iterationCount < maxIterations;
            // The counter is never reset, so lowering maxIterations below it ends the loop at the
            // next check.
            iterationCount += 1;
            return pass;
        }

        public void updateFromScore(ModelScore modelScore) {
            Intrinsics.checkNotNullParameter(modelScore, "modelScore");

            // The new best model's inlier fraction becomes the probability that a drawn match is
            // valid.
            double count = modelScore.getInlierCount();
            double size = ModelEstimator.this.samples.size();
            setMaxIterations(count / size);
        }
    }
}
