/*
 * Indexes descriptor vectors in a tree of split and leaf nodes under a root handle that is created
 * on first use. Inserts go through the root handle. Nearest searches run a NearestSearch from
 * bound 0, and radius searches use RadiusSearcher. The companion supplies the two distances the
 * search code compares: angular for stored keys and squared for split bounds.
 */
package app.vision.index;

import app.model.digest.Descriptor;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class SpatialTree<T> {
    private final Lazy<TreeHandle<T>> lazyRoot;
    private int depth;
    private final AtomicInteger insertCount;
    public static final SpatialTreeCompanion companion = new SpatialTreeCompanion();

    private final TreeHandle<T> getRoot() {
        // Kotlin's lazy with no mode argument is synchronized, so concurrent first calls share one
        // root.
        return this.lazyRoot.getValue();
    }

    public final int getDepth() {
        return this.depth;
    }

    public final void findNeighbors(Descriptor descrip, float maxDistance, int maxTries, int maxSize, List<T> listToFill) {
        float[] key = descrip.getVector();

        // The negated test also rejects NaN, which fails every comparison.
        if (!(maxDistance > 0)) {
            throw new IllegalArgumentException("Descriptor distance should be >0");
        } else if (maxTries < 1) {
            throw new IllegalArgumentException("Maximum tries should be >=1");
        } else if (maxSize < 1) {
            throw new IllegalArgumentException("Maximum number of object should be >=1");
        } else {
            NearestSearch<T> search = new NearestSearch<>(key, maxDistance, maxTries, maxSize, listToFill);
            search.searchFrom(0.0F, this.getRoot());
        }
    }

    public final void findWithinDistance(Descriptor descrip, float maxDistance, int maxTries, List<T> listToFill) {
        float[] key = descrip.getVector();

        if (!(maxDistance > 0)) {
            throw new IllegalArgumentException("Descriptor distance should be >0");
        } else if (maxTries < 1) {
            throw new IllegalArgumentException("Maximum tries should be >=1");
        } else {
            RadiusSearcher<T> searcher = new RadiusSearcher<>(key, maxDistance, maxTries, listToFill);
            searcher.search(0.0F, this.getRoot());
        }
    }

    public final void insert(Descriptor descrip, T value) {
        float[] key = descrip.getVector();
        TreeHandle<T> root = this.getRoot();
        root.insert(key, value, 2);
        this.insertCount.incrementAndGet();
    }

    public final void setDepth(int depth) {
        this.depth = depth;
    }

    public SpatialTree() {
        this.lazyRoot = LazyKt.lazy(() -> new TreeHandle<>(this, new LeafNode<T>()));
        this.insertCount = new AtomicInteger();
        // Depth starts at 1, matching the single root leaf.
        this.depth = 1;
    }

    public static final class SpatialTreeCompanion {
        public final float angularDistance(float[] k1, float[] k2) {
            float acc = 0.0F;
            int length = k1.length;

            for (int i = 0; i < length; ++i) {
                acc += k1[i] * k2[i];
            }

            // For unit vectors this equals the squared Euclidean distance, so it can be compared
            // with squared split gaps. A dot of 0.5 gives 1.
            return 2.0F * (1.0F - acc);
        }

        /**
         * The squared Euclidean distance, over k1's length.
         */
        public final float squaredDistance(float[] k1, float[] k2) {
            float acc = 0.0F;
            for (int i = 0; i < k1.length; ++i) {
                float d = k1[i] - k2[i];
                acc += d * d;
            }
            return acc;
        }

        private SpatialTreeCompanion() {
        }
    }
}
