/*
 * Stores a dense float matrix and computes its determinant, its inverse and its product with a
 * vector. determinant and inverse share one LUP decomposition, which decompose builds on a copy of
 * the elements when first needed and keeps in luMatrix, pivots and parity. inverse calls
 * determinant first, so those fields are filled before it reads them. The elements array is only
 * read, never written, by these methods.
 */
package geometry.matrix;

import java.util.Arrays;

/**
 * Matrices are considered immutable
 */
public final class Matrix {
    private final int rows;
    private final int cols;
    private final float [] elements;
    // Decomposition parts
    private float [] luMatrix;
    /**
     * pivots and parity are meaningful only while luMatrix is non-null. A decompose that fails
     * keeps the swaps of the columns it finished.
     */
    private int [] pivots;
    private int parity = 1;

    /**
     * The array is kept as given, in row-major order, with element (r, c) at r * cols + c. Fields
     * are assigned before the checks run.
     */
    public Matrix(int rows, int cols, float[] data) {
        this.rows = rows;
        this.cols = cols;
        this.elements = data;
        if (rows <= 0)
            throw new IllegalArgumentException("Dimension should be >0");
        if (cols < 0)
            throw new IllegalArgumentException("Dimension should be >0");
        if (rows * cols != data.length)
            throw new IllegalArgumentException("Inconsistent dimensions");
    }

    /**
     * LUP decomposition on a copy. Afterwards the strictly-lower part holds L (unit diagonal
     * implied) and the rest holds U. pivots[i] is the original row now at position i, and parity
     * is +1 or -1 depending on the swap count. If a pivot falls below 1e-5, this throws and leaves
     * luMatrix null.
     */
    private void decompose() {
        // Perform LUP decomposition in place
        int col, row, t, ti;
        int pin;

        int offset;
        float maxPivot;
        float temp4;
        float s;
// Make a copy of matrix in LU and initialize pivots
        luMatrix =  Arrays.copyOf(elements, elements.length);
        pivots = new int[rows];
        for (int i = 0, rows = this.rows; i < rows; i++) {
            pivots[i] = i;
        }
        // Reset here because an earlier failed attempt may have flipped it.
        parity = 1;
        // Decompose matrix in-place
        for (col = 0; col < cols; col++) {
            pin = col;
            // Compute Upper Triangular for column 'col'
            for (row = 0, offset = 0; row < col; row++, offset += cols) {
                // Crout order: for rows above the diagonal, U[row][col] is A[row][col] minus the
                // dot product of L's row and U's column over the columns already done. Both are
                // read from luMatrix in place.
                s = luMatrix[offset + col];
                for (t = 0, ti = offset; t < row; t++) {
                    s -= luMatrix[ti] * luMatrix[t * cols + col];
                    ti++;
                }
                luMatrix[row * cols + col] = s;
            }
            // Compute Lower Triangular and get pivot
            maxPivot = Float.NEGATIVE_INFINITY;
            // row and offset carry on from the loop above, which leaves them at col and col *
            // cols, so this loop walks rows col to rows-1.
            for (int i = col, cols = this.cols; i < rows; i++, row++, offset += cols) {
                // The same subtraction for rows on and below the diagonal gives the unscaled L
                // entries and the pivot candidates. The division by the chosen pivot comes after
                // the swap.
                s = luMatrix[offset + col];
                for (t = 0, ti = offset; t < col; t++) {
                    s -= luMatrix[ti] * luMatrix[t * cols + col];
                    ti++;
                }
                luMatrix[row * cols + col] = s;
                // Choosing the largest magnitude keeps the later divisions as small as possible.
                if (Math.abs(s) > maxPivot) {
                    maxPivot = Math.abs(s);
                    pin = row;
                }
            }
            // Check singular
            if (Math.abs(luMatrix[pin * cols + col]) < 1e-5) {
                // Example: for [[1,2],[2,4]], column 0 pivots on the 2, swaps the rows and stores
                // the L entry 0.5. Column 1's only candidate is then 2 - 0.5 * 4 = 0, so the
                // matrix is reported singular here.
                temp4 = luMatrix[pin * cols + col];
                luMatrix = null;
                throw new IllegalArgumentException("Matrix is singular (det=" + temp4 + ")");
            }
            // Pivot
            if (pin != col) {
                // Whole rows are swapped, so the L entries of earlier columns move with their rows
                // and stay matched to the new order.
                for (int i = 0; i < cols; i++) {
                    temp4 = luMatrix[pin * cols + i];
                    luMatrix[pin * cols + i] = luMatrix[col * cols + i];
                    luMatrix[col * cols + i] = temp4;
                }
                t = pivots[pin];
                pivots[pin] = pivots[col];
                pivots[col] = t;
                // Each swap flips the sign, so parity is -1 after an odd number of swaps.
                parity = -parity;
            }
            // Divide column by pivot
            for (row = col + 1; row < rows; row++) {
                // Only entries below the diagonal are divided, so L has an implied unit diagonal
                // and the diagonal belongs to U.
                luMatrix[row * cols + col] /= luMatrix[col * cols + col];
            }
        }
    }

    public final float determinant() {
        if (rows != cols) {
            throw new IllegalArgumentException("Matrix must be square");
        }
        // The decomposition is computed once and cached. A singular matrix reports 0 and leaves
        // luMatrix null, so every later call decomposes again.
        if (luMatrix == null) {
            try {
                decompose();
            } catch (IllegalArgumentException e) {
                return 0;
            }
        }
        // det = parity * product of U's diagonal. For [[0,1],[1,0]], one swap gives parity -1 and
        // a diagonal of 1, 1, so the result is -1.
        float result = parity;
        for (int i = 0, rows = this.rows; i < rows; i++) {
            result *= luMatrix[i * cols + i];
        }
        return result;
    }

    public final Matrix inverse() {
        if (rows != cols) {
            throw new IllegalArgumentException("Matrix must be square");
        }
        float det = determinant();
        // The negated > also rejects a NaN determinant. A determinant that passes means
        // decompose() succeeded, so luMatrix and pivots are filled.
        if (!(Math.abs(det) > 1E-5)) {
            // The test is on the determinant, not on the pivots. 0.001 times the 3x3 identity
            // decomposes fine, but its determinant is 1e-9, so inverse throws.
            throw new IllegalArgumentException("Matrix is singular");
        }
        int col;
        int pt_t;
        int colt;
        int t;
// Build B as the identity matrix permuted by pivots
        int [] pt = pivots;
        float [] lu = luMatrix;
        float [] b = new float[rows * cols];
        // Row i of P*A is row pivots[i] of A, so this builds P. Solving L*U*X = P then gives the
        // inverse of A.
        for (int i = 0, ptr = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++, ptr++)
                b[ptr] = pt[i] == j ? 1 : 0;
        }
// Solve L*pt=B
        for (col = 0; col < cols; col++) {
            for (int i = col + 1, cols = this.cols; i < cols; i++) {
                pt_t = i * cols;
                colt = col * cols;
                // rows equals cols here, so t covers every column of B.
                for (t = 0; t < rows; t++) {
                    b[pt_t + t] -= b[colt + t] * lu[pt_t + col];
                }
            }
        }
// Solve U*x=pt
        for (col = cols - 1; col >= 0; col--) {
            colt = col * cols;
            for (int i = 0, rows = this.rows; i < rows; i++) {
                // Back substitution: normalise row col by U's diagonal, then remove it from every
                // row above.
                b[colt + i] = b[colt + i] / lu[colt + col];
            }
            for (int i = 0; i < col; i++) {
                pt_t = i * cols;
                for (int index = 0, rows = this.rows; index < rows; index++) {
                    // This uses the U entry in column col of row i. Rows below col are already
                    // finished and are not touched again.
                    b[pt_t + index] -= b[colt + index] * lu[pt_t + col];
                }
            }
        }

        return new Matrix(rows, cols, b);
    }

    /**
     * Each result entry is the dot product of one row with vector, and a vector whose length is
     * not cols throws. Example: [[1,2],[3,4]] times [1,1] gives [3,7].
     */
    public final float [] multiply(float [] vector) {
        if (vector.length != cols) {
            throw new IllegalArgumentException("Bad dimension");
        }
        float [] result = new float[rows];
        for (int i = 0, index = 0, rows = this.rows; i < rows; i++) {
            float sum = 0;
            for (int j = 0, cols = this.cols; j < cols; j++, index++) {
                // index runs straight through the row-major array across rows.
                sum += elements[index] * vector[j];
            }
            result[i] = sum;
        }
        return result;
    }
}
