/*
 * Turns a bitmap into a summed-area table of pixel luminance, so any axis-aligned box sum costs
 * four lookups. boxSum reads whole-pixel boxes. haarResponses reads eight bilinearly interpolated
 * corners to get horizontal and vertical box-difference responses at fractional positions and
 * sizes, which DescriptorExtractor samples. The table is filled once in the constructor and only
 * read afterwards.
 */
package app.model.digest;

import android.graphics.Bitmap;

public final class IntegralImage {
    private final int width;
    private final int height;

    /**
     * integral[width*y+x] is the luminance sum over columns 0..x and rows 0..y inclusive, stored
     * row by row.
     */
    private final float[] integral;
    public static final IntegralImageCompanion companion = new IntegralImageCompanion();

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    private final float integralAt(int x, int y) {
        // Index -1 stands for the empty prefix before row or column 0, so box formulas need no
        // special case at the image edge.
        if (x == -1 || y == -1) {
            return 0.0F;
        } else if ((x < 0 || this.width <= x) || (y < 0 || this.height <= y)) {
            throw new IllegalArgumentException("Bad point [" + x + ", " + y + "], not in [" + this.width + ',' + this.height + ']');
        } else {
            return this.integral[this.width * y + x];
        }
    }

    public final float boxSum(int x1, int y1, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Width or height must be > 0 (w=" + width + ", h=" + height + ")");
        } else {
            // Shifting by one turns the inclusive box x1..x1+width-1 into the difference of
            // prefixes at x1-1 and x1+width-1. For example, boxSum(0,0,2,2) reads I(1,1) plus
            // three zeros at -1.
            x1 += -1;
            y1 += -1;
            int x2 = x1 + width;
            int y2 = y1 + height;
            float topLeft = this.integralAt(x1, y1);
            float topRight = this.integralAt(x2, y1);
            float bottomLeft = this.integralAt(x1, y2);
            return Math.abs(topLeft - topRight + (this.integralAt(x2, y2) - bottomLeft));
        }
    }

    private final float bilinearAt(float x, float y) {
        // Clamping to [-1, width-2] keeps nearestX+1 inside the table. Past either edge the
        // fraction leaves [0,1] and the value is extrapolated linearly. For example, x=2.5 gives
        // nearestX 2 and fraction 0.5, halfway between columns 2 and 3.
        int nearestX = Math.max(-1, Math.min((int) x, this.width - 2));
        int nearestY = Math.max(-1, Math.min((int) y, this.height - 2));
        float xFraction = x - nearestX;
        float yFraction = y - nearestY;
        float topLeft = this.integralAt(nearestX, nearestY);
        float topRight = this.integralAt(nearestX + 1, nearestY);
        float bottomLeft = this.integralAt(nearestX, nearestY + 1);
        float bottomRight = this.integralAt(nearestX + 1, nearestY + 1);
        float top = topLeft + xFraction * (topRight - topLeft);
        float bottom = bottomLeft + xFraction * (bottomRight - bottomLeft);
        return top + (bottom - top) * yFraction;
    }

    public final void haarResponses(float x, float y, float size, float[] result) {
        float halfSize = size * 0.5F;
        // The same one-step shift as in boxSum, since prefix index n covers pixels 0..n.
        x -= 1.0F;
        y -= 1.0F;
        float left = x - halfSize;
        float right = x + halfSize;
        float top = y - halfSize;
        float bottom = y + halfSize;
        float topLeft = this.bilinearAt(left, top);
        float topRight = this.bilinearAt(x, top);
        float topFarRight = this.bilinearAt(right, top);
        float leftCenter = this.bilinearAt(left, y);
        float rightCenter = this.bilinearAt(right, y);
        float bottomLeft = this.bilinearAt(left, bottom);
        float bottomCenter = this.bilinearAt(x, bottom);
        float bottomRight = this.bilinearAt(right, bottom);
        // Right half minus left half: each half is a four-corner box sum, and the shared centre
        // column enters both, giving the 2× term.
        float hR = bottomLeft - topLeft + 2.0F * (topRight - bottomCenter) + (bottomRight - topFarRight);
        // Bottom half minus top half, built the same way around the centre row.
        float vR = topFarRight - topLeft + 2.0F * (leftCenter - rightCenter) + (bottomRight - bottomLeft);
        // The caller-supplied array receives the horizontal response at 0 and the vertical one at
        // 1, so one array can be reused across calls.
        result[0] = hR;
        result[1] = vR;
    }

    public IntegralImage(Bitmap image) {
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.integral = new float[this.width * this.height];
        int k = 0;

        // Running sums along each row
        for (int dy = 0; dy < this.height; ++dy) {
            float sum = 0.0F;

            for (int dx = 0; dx < this.width; ++dx) {
                // Each row first holds only its own running sum; the column pass below turns these
                // into full two-dimensional prefixes.
                sum += companion.luminance(image.getPixel(dx, dy));
                this.integral[k++] = sum;
            }
        }

        // Running sums down each column
        for (int dx = 0; dx < this.width; ++dx) {
            int index = dx;
            float sumx = 0.0F;

            for (int dy = 0; dy < this.height; ++dy) {
                sumx += this.integral[index];
                this.integral[index] = sumx;
                index += this.width;
            }
        }

    }

    public static final class IntegralImageCompanion {
        /**
         * Reads red, green and blue from bits 16, 8 and 0 of the packed colour, ignores alpha, and
         * applies the standard luma weights.
         */
        private final float luminance(int rgb) {
            float r = rgb >> 16 & 255;
            float g = rgb >> 8 & 255;
            float b = rgb & 255;
            return 0.299F * r + 0.587F * g + 0.114F * b;
        }

        private IntegralImageCompanion() {
        }
    }
}
