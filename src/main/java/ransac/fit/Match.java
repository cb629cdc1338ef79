/*
 * Turns two descriptor lists into point correspondences with a nearest-neighbour ratio test.
 * MatchFactory.matchDigests is the entry point and needs at least nine descriptors on each side.
 * collectMatches indexes the larger list, queries it with each descriptor of the smaller one, and
 * keeps a pair when the closest neighbour is clearly closer than the second. Each Match holds
 * position, scale and orientation for both ends, with end 1 always from digest1 and end 2 from
 * digest2.
 */
package ransac.fit;

import app.model.digest.Descriptor;
import app.model.digest.DescriptorList;
import app.model.digest.InterestPoint;
import geometry.transform.PointF;
import app.vision.index.SignPartitionedIndex;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;

public final class Match {
    public static final MatchFactory factory = new MatchFactory();

    private final float angle1;
    private final float angle2;
    private final PointF point1;
    private final PointF point2;
    private final float scale1;
    private final float scale2;

    private Match(float x1, float y1, float scale1, float angle1, float x2, float y2, float scale2, float angle2, float quality) {
        this.scale1 = scale1;
        this.angle1 = angle1;
        this.scale2 = scale2;
        this.angle2 = angle2;

        point1 = new PointF(x1, y1);
        point2 = new PointF(x2, y2);
    }

    public final PointF getPoint1() {
        return this.point1;
    }

    public final float getAngle1() {
        return this.angle1;
    }

    public final float getAngle2() {
        return this.angle2;
    }

    public final float getScale1() {
        return this.scale1;
    }

    public final float getScale2() {
        return this.scale2;
    }

    public final PointF getPoint2() {
        return this.point2;
    }



    public static final class MatchFactory {
        private MatchFactory() {}

        /**
         * Position and scale come from each descriptor's interest point and the angle from the
         * descriptor itself; the first argument becomes end 1.
         */
        private final Match createMatch(Descriptor descrip1, Descriptor descrip2) {
            float[] vector1 = descrip1.getVector();
            float[] vector2 = descrip2.getVector();

            int vectorLimit = vector1.length;
            float dot = 0.0F;
            for (int i = 1; i < vectorLimit; i++) {
                dot += vector1[i] * vector2[i];
            }

            InterestPoint ipt1 = descrip1.getInterestPoint();
            InterestPoint ipt2 = descrip2.getInterestPoint();
            float quality = (dot + 1.0F) * 0.5F;
            return new Match(ipt1.getX(), ipt1.getY(), ipt1.getScale(),
                    descrip1.getOrientation(), ipt2.getX(), ipt2.getY(),
                    ipt2.getScale(), descrip2.getOrientation(), quality);
        }

        private final void collectMatches(DescriptorList digest1, DescriptorList digest2, Collection<Match> matches) {
            DescriptorList largeDigest = null;
            DescriptorList smallDigest = null;
            boolean swapped = false;

            // Equal sizes take the else branch, so digest2 is indexed; swapped records the
            // reversed roles so each match can still be built in digest1, digest2 order.
            if (digest1.size() > digest2.size()) {
                largeDigest = digest1;
                smallDigest = digest2;
                swapped = true;
            } else {
                largeDigest = digest2;
                smallDigest = digest1;
            }

            SignPartitionedIndex<Descriptor> index = new SignPartitionedIndex<>();

            for (Descriptor descriptor : largeDigest) {
                Intrinsics.checkNotNullExpressionValue(descriptor, "idst2");
                index.insert(descriptor, descriptor);
            }

            // The search budget is five times the index's depth.
            int limit = index.maxDepth() * 5;
            // Refilled for each query; only the first two entries are read, taken as nearest and
            // second nearest.
            ArrayList<Descriptor> neighbors = new ArrayList<>(2);

            for (Descriptor descrip1 : smallDigest) {
                neighbors.clear();

                Intrinsics.checkNotNullExpressionValue(descrip1, "descrip1");
                index.findNearest(descrip1, limit, neighbors);
                // A descriptor with fewer than two neighbours cannot be ratio-tested and yields no
                // match.
                if (neighbors.size() < 2) {
                    continue;
                }

                Intrinsics.checkNotNullExpressionValue(neighbors.get(0), "nearests[0]");
                Descriptor descrip2 = neighbors.get(0);
                double distance1 = descrip1.distanceTo(descrip2);

                Intrinsics.checkNotNullExpressionValue(neighbors.get(1), "nearests[1]");
                double ratio = distance1 / descrip1.distanceTo(neighbors.get(1));
                // Distances 3 and 5 give 0.6 and a match; 3 and 4 give exactly 0.75 and no match.
                // If both distances are zero the ratio is NaN and the pair is dropped.
                if (ratio < 0.75D) {
                    // descrip2 comes from the indexed list, which is digest1 when swapped, so this
                    // argument order keeps digest1 as end 1.
                    Match match = swapped ? createMatch(descrip2, descrip1) : createMatch(descrip1, descrip2);
                    matches.add(match);
                }
            }
        }

        public final ArrayList<Match> matchDigests(DescriptorList digest1, DescriptorList digest2) {
            Intrinsics.checkNotNullParameter(digest1, "digest1");
            Intrinsics.checkNotNullParameter(digest2, "digest2");

            // Returns null, not an empty list, when either input has fewer than nine descriptors
            // or fewer than nine matches survive, so callers must check for null.
            if (digest1.size() >= 9 && digest2.size() >= 9) {
                ArrayList<Match> matches = new ArrayList<>();
                collectMatches(digest1, digest2, matches);

                if (matches.size() >= 9) {
                    return matches;
                }
            }
             return null;
        }
    }
}
