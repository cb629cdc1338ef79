/*
 * Fits a two-dimensional affine map to matched point pairs by least squares, then applies it to
 * points. The constructor builds the 6x6 normal-equation matrix from sums over the first points'
 * coordinates. It builds the right-hand side from products of first and second coordinates, and
 * solves the system through the matrix inverse. The six parameters go into a row-major 3x3
 * homogeneous matrix whose bottom row is 0, 0, 1, which transform uses to map a source point
 * toward its matched target.
 */
package geometry.transform;

import geometry.matrix.Matrix;
import ransac.fit.Match;

import java.util.List;

public final class AffineTransform {
    private final float[] coefficients;

    public AffineTransform(List<Match> points) {
        if (points.size() < 3) {
            throw new IllegalArgumentException("Not enough points to compute Affine transform");
        }
        // Row-major 6x6 matrix, index row*6+col, for unknowns ordered a, b, c, d, e, f where x1 =
        // a*x + b*y + e and y1 = c*x + d*y + f; for example a[4] is row 0, column 4, the sum of x.
        float[] a = new float[6 * 6];
        float[] b = new float[6];
        for (Match pair : points) {
            float x = pair.getPoint1().getX();
            float y = pair.getPoint1().getY();
            float x1 = pair.getPoint2().getX();
            float y1 = pair.getPoint2().getY();
            float xx = x * x;
            float xy = x * y;
            float yy = y * y;
            // initialize affine matrix 6x6
            a[0] += xx;
            a[1] += xy;
            a[4] += x;
            a[7] += yy;
            a[10] += y;
            a[14] += xx;
            a[15] += xy;
            a[17] += x;
            a[21] += yy;
            a[23] += y;

            // initialize matrix B 6x1
            b[0] = b[0] + x1 * x;
            b[1] = b[1] + x1 * y;
            b[2] = b[2] + x * y1;
            b[3] = b[3] + y1 * y;
            b[4] = b[4] + x1;
            b[5] = b[5] + y1;
        }
        // initialize point count and symmetric positions
        a[35] = points.size();
        a[28] = a[35];
        a[6] = a[1];
        a[20] = a[15];
        a[24] = a[4];
        a[25] = a[10];
        a[32] = a[17];
        a[33] = a[23];

        Matrix aMatrix = new Matrix(6, 6, a);
        // The negated comparison also rejects a NaN determinant, and collinear or repeated source
        // points make the matrix singular and land here.
        if (!(Math.abs(aMatrix.determinant()) >= 1E-6f)) {
            throw new IllegalArgumentException("Matching points sub space is too small");
        }
        Matrix aInverse = aMatrix.inverse();
        // The six fitted parameters A⁻¹ * b.
        float[] params = aInverse.multiply(b);

        // Copy the parameters to the 3x3 coefficients
        coefficients = new float[3 * 3];
        for (int i = 0; i <= 1; i++) {
            for (int j = 0; j <= 1; j++) {
                coefficients[3 * i + j] = params[2 * i + j];
            }
        }
        coefficients[2] = params[4];
        coefficients[5] = params[5];
        // Entries 6 and 7 keep their default 0, so the divisor w in transform is always 1.
        coefficients[8] = 1;
    }

    public final PointF transform(float x, float y) {
        float x1d = coefficients[0] * x + coefficients[1] * y + coefficients[2];
        float y1d = coefficients[3] * x + coefficients[4] * y + coefficients[5];
        float w = 1.0f / (coefficients[6] * x + coefficients[7] * y + coefficients[8]);
        return new PointF(x1d * w, y1d * w);
    }

    public final PointF transformPoint(PointF p) {
        return this.transform(p.getX(), p.getY());
    }
}
