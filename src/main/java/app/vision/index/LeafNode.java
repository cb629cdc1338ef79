/*
 * A bucket of up to capacity keyed values at the bottom of the spatial tree, filled concurrently
 * without locking the slots. add reserves a slot by raising count with compare-and-set, then
 * stores the key and value. Readers may therefore see a counted slot that is still empty, so
 * getKey and getValue spin until it is filled. Per-axis sums and sums of squares gathered during
 * adds let split pick the axis of largest variance. It divides the entries into two new leaves
 * behind a SplitNode, or copies them into one larger leaf when no axis varies.
 */
package app.vision.index;

import java.util.concurrent.atomic.AtomicInteger;

final class LeafNode<T> implements Node<T> {
    private final float[][] keys;
    private final T[] values;
    private final int capacity;
    /**
     * Per-axis running sums of keys and of their squares, which split turns into a variance per
     * axis.
     */
    private final float[] sums;
    private final float[] sumSquares;
    private final AtomicInteger count;

    public final boolean add(float[] key, T value) {
        boolean added;
        while (true) {
            int oldCount = this.count.get();
            // Once full, add returns false and writes nothing.
            if (oldCount >= this.capacity) {
                added = false;
                break;
            }

            // A failed compare-and-set means another add took this slot, so the loop rereads count
            // and tries again.
            if (this.count.compareAndSet(oldCount, oldCount + 1)) {
                // The slot is reserved before its key is written, so count can briefly run ahead
                // of the stored data.
                this.keys[oldCount] = key;
                this.values[oldCount] = value;

                // Concurrent adds share the sums, so they are updated one add at a time.
                synchronized (this.sums) {
                    for (int i = 0; i < key.length; ++i) {
                        this.sums[i] += key[i];
                        this.sumSquares[i] += key[i] * key[i];
                    }
                }

                added = true;
                break;
            }
        }

        return added;
    }

    public final float[] getKey(int index) {
        // Wait until a concurrent add has stored the key
        while (this.keys[index] == null) {
            Thread.yield();
        }

        return this.keys[index];
    }

    public final int size() {
        return this.count.get();
    }

    public final T getValue(int index) {
        // Wait until a concurrent add has stored the value
        while (this.values[index] == null) {
            Thread.yield();
        }

        return this.values[index];
    }

    public final Node<T> split(SpatialTree<T> tree) {
        int bestAxis = 0;
        float bestVar = 0.0F;

        // The axis count is fixed at 48 to match the descriptor length. Dividing by capacity gives
        // the true mean and variance only for a full leaf. For example, axis values 0 and 1 in
        // equal numbers give mean 0.5 and variance 0.25.
        for (int i = 0; i < 48; ++i) {
            float mean = this.sums[i] / (float) this.capacity;
            float var = this.sumSquares[i] / (float) this.capacity - mean * mean;
            if (var > bestVar) {
                bestVar = var;
                bestAxis = i;
            }
        }

        // When every axis varies by under 1e-6, a cut would barely separate the entries. The
        // replacement leaf copies them all and has room for 64 more.
        if (bestVar < 1.0E-6F) {
            // No usable axis: grow into a larger leaf instead of splitting
            LeafNode<T> newLeaf = new LeafNode<>(this.capacity + 64);

            // These loops wait on every slot below capacity, so split expects a full leaf.
            for (int i = 0; i < this.capacity; ++i) {
                while (this.keys[i] == null || this.values[i] == null) {
                    Thread.yield();
                }

                float[] key = this.keys[i];
                T value = this.values[i];
                newLeaf.add(key, value);
            }

            return newLeaf;
        } else {
            float min = Float.POSITIVE_INFINITY;
            float max = Float.NEGATIVE_INFINITY;

            for (int i = 0; i < this.capacity; ++i) {
                while (this.keys[i] == null) {
                    Thread.yield();
                }

                float[] key = this.keys[i];
                float val = key[bestAxis];
                if (val < min) {
                    min = val;
                }

                if (val > max) {
                    max = val;
                }
            }

            // A midpoint cut sends min left and max right, so when max exceeds min neither side
            // takes everything, and each equal-capacity leaf has room. For example, values from
            // 0.2 to 0.6 give threshold 0.4, and 0.4 itself goes left.
            float threshold = (max + min) / 2.0F;
            LeafNode<T> left = new LeafNode<>(this.capacity);
            LeafNode<T> right = new LeafNode<>(this.capacity);

            T value;
            for (int i = 0; i < this.capacity; ++i) {
                while (this.values[i] == null) {
                    Thread.yield();
                }

                float[] key = this.keys[i];
                // Strictly greater goes right, matching SplitNode.goesRight, so later searches and
                // inserts reach the same side.
                if (key[bestAxis] > threshold) {
                    value = this.values[i];
                    right.add(key, value);
                } else {
                    value = this.values[i];
                    left.add(key, value);
                }
            }

            return new SplitNode<>(bestAxis, threshold, new TreeHandle<>(tree, left), new TreeHandle<>(tree, right));
        }
    }

    @SuppressWarnings("unchecked")
    public LeafNode(int capacity) {
        this.capacity = capacity;
        this.keys = new float[this.capacity][];
        this.values = (T[]) new Object[this.capacity];
        this.sums = new float[48];
        this.sumSquares = new float[48];
        this.count = new AtomicInteger();
    }

    /**
     * The default capacity is 64.
     */
    public LeafNode() {
        this(64);
    }
}
