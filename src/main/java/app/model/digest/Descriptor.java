/*
 * Holds one feature descriptor: the interest point it came from, the orientation it was built at,
 * and its vector. distanceTo hands both vectors to the shared companion, which works from their
 * dot product. It therefore assumes both vectors have unit length, as DescriptorExtractor leaves
 * them.
 */
package app.model.digest;

public final class Descriptor {
    private final InterestPoint interestPoint;

    private final float[] vector;

    private final float orientation;

    public Descriptor(InterestPoint interestPoint, float[] vector, float orientation) {
        this.interestPoint = interestPoint;
        this.vector = vector;
        this.orientation = orientation;
    }

    public final InterestPoint getInterestPoint() {
        return this.interestPoint;
    }

    public final float getOrientation() {
        return this.orientation;
    }

    public final float[] getVector() {
        return this.vector;
    }

    public final double distanceTo(Descriptor other) {
        return companion.euclideanDistance(this.vector, other.vector);
    }

    public static final DescriptorCompanion companion = new DescriptorCompanion();

    public static final class DescriptorCompanion {
        public final double euclideanDistance(float[] v1, float[] v2) {
            if (v1.length != v2.length) {
                throw new IllegalArgumentException("Incompatible vectors");
            } else {
                float acc = 0.0F;
                int length = v1.length;

                for (int i = 0; i < length; ++i) {
                    acc += v1[i] * v2[i];
                }

                // For unit vectors |a-b|² = 2(1-a·b). A dot of 0.5 gives 1, identical vectors give
                // 0 and opposite ones give 2. Math.min keeps a rounded dot above 1 from making the
                // root negative.
                return Math.sqrt(2.0 * (1.0 - Math.min(1.0, acc)));
            }
        }

        private DescriptorCompanion() {
        }
    }
}
