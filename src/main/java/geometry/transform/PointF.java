/*
 * Immutable float point in the plane, returned by the affine transform, that can measure its
 * straight-line Euclidean distance to another point.
 */
package geometry.transform;

public final class PointF {
    private final float x;
    private final float y;

    public PointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public final float distanceTo(PointF other) {
        float dx = x - other.x;
        float dy = y - other.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public final float getX() {
        return x;
    }

    public final float getY() {
        return y;
    }
}
