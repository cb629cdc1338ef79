/*
 * Immutable detected feature: position, scale and a sign flag. Value equality over all four fields
 * lets points serve as map or set keys. DescriptorExtractor spaces its samples by the scale.
 */
package app.model.digest;

public final class InterestPoint {
    private final float x;
    private final float y;
    private final float scale;
    /**
     * Chooses which of SignPartitionedIndex's two trees a descriptor from this point is inserted
     * into and searched in.
     */
    private final boolean positive;

    public final boolean isPositive() {
        return this.positive;
    }

    public final float getScale() {
        return this.scale;
    }

    public final float getX() {
        return this.x;
    }

    public final float getY() {
        return this.y;
    }

    public InterestPoint(float x, float y, float scale, boolean positive) {
        this.x = x;
        this.y = y;
        this.scale = scale;
        this.positive = positive;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof InterestPoint)
                && this.x == ((InterestPoint) other).x
                && this.y == ((InterestPoint) other).y
                && this.scale == ((InterestPoint) other).scale
                && this.positive == ((InterestPoint) other).positive;
    }

    @Override
    public int hashCode() {
        int result = Float.floatToIntBits(this.x);
        result = 31 * result + Float.floatToIntBits(this.y);
        result = 31 * result + Float.floatToIntBits(this.scale);
        result = 31 * result + Boolean.hashCode(this.positive);
        return result;
    }
}
