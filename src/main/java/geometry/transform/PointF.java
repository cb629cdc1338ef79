package geometry.transform;

public final class PointF {
    private final float x;
    private final float y;

    public PointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Euclidean distance, computed in double and narrowed to float.
     */
    public final float distanceTo(PointF other) {
        float temp1 = x - other.x;
        float temp2 = y - other.y;
        return (float) Math.sqrt(temp1 * temp1 + temp2 * temp2);
    }

    public final float getX() {
        return x;
    }

    public final float getY() {
        return y;
    }
}
