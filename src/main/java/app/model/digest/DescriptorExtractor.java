/*
 * Builds a 48-value descriptor for one interest point from Haar responses sampled on an integral
 * image. A 20×20 grid of samples, spaced by the point's scale and rotated by the given
 * orientation, is cut into 5×5 cells. The four corner cells are dropped, leaving twelve cells of
 * four sums each. The vector is then scaled to unit length, which the dot-product distances in
 * Descriptor and SpatialTree rely on.
 */
package app.model.digest;

public final class DescriptorExtractor {

    public static final DescriptorExtractor instance = new DescriptorExtractor();

    /**
     * Looked up by 2*ai+aj below: index 0 covers the four inner cells, and 1 and 2 cover the edge
     * cells.
     */
    private static final float[] gaussianWeights = { 0.06329694F, 0.040584754F, 0.040584754F, 0.026022147F };

    private DescriptorExtractor() {
    }

    private float gaussian(float x, float y, float sig2) {
        return (float) Math.exp(-((x * x) + (y * y)) / sig2) * 0.31830987F / sig2;
    }

    public Descriptor buildDescriptor(final InterestPoint ip,
                                      float orientation,
                                      final IntegralImage picture) {
        final float[] vector = new float[48];

        final float x = ip.getX();
        final float y = ip.getY();
        final float s = ip.getScale();
        final float cosT = (float) Math.cos(orientation);
        final float sinT = (float) Math.sin(orientation);
        final float ss = 2 * s;
        // gs = 12.5·s², the spread passed to gaussian to weight each sample by its distance from
        // its cell centre.
        final float gs = 6.25F * ss * s;
        int d = 0;
        float normSq = 0;
        final float[] haar = new float[2];

        for (int i = -10; i < 10; i += 5) {
            final float ii = i + 1.5f;
            final float givenX = ii * cosT;
            final float givenY = ii * sinT;

            for (int j = -10; j < 10; j += 5) {
                final float jj = j + 1.5f;

                // The values of i+2 and j+2 are -8, -3, 2 and 7. Only the four pairs of outer
                // values exceed 95 (64+64=128, 49+49=98), while the largest kept pair is 64+9=73.
                // Sixteen cells minus four leaves twelve, which fill the 48 entries.
                if (((i + 2) * (i + 2) + (j + 2) * (j + 2)) > 95) {
                    // Skip the corner squares
                    continue;
                }

                // The cell centre is the middle one of its five samples, since samples sit at
                // offsets k-0.5 for k from i to i+4.
                float cx = x + s * (givenX - jj * sinT);
                float cy = y + s * (givenY + jj * cosT);

                float dx2 = 0;
                float dy2 = 0;
                float adx = 0;
                float ady = 0;

                for (int k = i; k < i + 5; k += 1) {
                    final float kk = k - 0.5f;
                    final float tx = kk * cosT;
                    final float ty = kk * sinT;

                    for (int l = j; l < j + 5; l += 1) {
                        final float ll = l - 0.5f;
                        final float sx = x + s * (tx - ll * sinT);
                        final float sy = y + s * (ty + ll * cosT);

                        picture.haarResponses(sx, sy, ss, haar);
                        float hX = haar[0];
                        float hY = haar[1];

                        float gaussianWeight = gaussian(cx - sx, cy - sy, gs);

                        // Expresses the raw x and y responses along the axes rotated by the
                        // orientation.
                        float dx = gaussianWeight * (-hX * sinT + hY * cosT);
                        float dy = gaussianWeight * (hX * cosT + hY * sinT);

                        dx2 += dx;
                        dy2 += dy;
                        adx += Math.abs(dx);
                        ady += Math.abs(dy);
                    }
                }

                // Integer division truncates toward zero: i=-10 gives -8/5=-1, so 1 after abs;
                // i=-5 and i=0 give 0; i=5 gives 7/5=1. So 1 marks an outer row or column.
                int ai = Math.abs((i + 2) / 5);
                int aj = Math.abs((j + 2) / 5);
                float rectWeight = gaussianWeights[2 * ai + aj];
                dx2 *= rectWeight;
                dy2 *= rectWeight;
                adx *= rectWeight;
                ady *= rectWeight;

                vector[d++] = dx2;
                vector[d++] = dy2;
                // The absolute sums carry the sign of the matching plain sum, so cells whose mean
                // gradients point opposite ways differ in these entries too.
                vector[d++] = dx2 >= 0 ? adx : -adx;
                vector[d++] = dy2 >= 0 ? ady : -ady;

                // Sign flips do not change squares, so normSq is the squared length of the stored
                // vector.
                normSq += dx2 * dx2 + dy2 * dy2 + adx * adx + ady * ady;
            }
        }

        // Normalize
        float dn = 1.0F / (float) Math.sqrt(normSq);
        for (int i = 0; i < vector.length; i += 1)
            vector[i] *= dn;

        return new Descriptor(ip, vector, orientation);
    }
}
