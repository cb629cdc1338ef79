/*
 * Inner tree node that divides keys by one axis against a threshold into two child handles.
 * goesRight picks a key's side, and squaredDistanceTo gives the search its lower bound for the
 * other side.
 */
package app.vision.index;

final class SplitNode<T> implements Node<T> {
    private final int axis;
    private final float threshold;

    private final TreeHandle<T> left;

    private final TreeHandle<T> right;

    public final TreeHandle<T> getLeft() {
        return this.left;
    }

    public final TreeHandle<T> getRight() {
        return this.right;
    }

    public final boolean goesRight(float[] key) {
        return key[this.axis] > this.threshold;
    }

    public final float squaredDistanceTo(float[] key) {
        // For example, a key value of 0.3 against threshold 0.1 gives 0.04.
        float d = key[this.axis] - this.threshold;
        return d * d;
    }

    public SplitNode(int axis, float threshold, TreeHandle<T> left, TreeHandle<T> right) {
        this.axis = axis;
        this.threshold = threshold;
        this.left = left;
        this.right = right;
    }
}
