/*
 * Collects the values of a spatial tree whose keys lie strictly inside a radius of a query point,
 * until a budget of visited leaves runs out. search recurses into the side of each split the query
 * falls on, then loops onto the other side with partialNorm raised by the squared distance to the
 * split; that running lower bound ends the walk once it reaches the squared radius. visitedCount
 * is shared by every recursive call of one instance, so one searcher serves one query.
 */
package app.vision.index;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Random;

final class RadiusSearcher<T> {
    private static final Random RANDOM = new Random();
    private final int maxCount;
    private final float[] query;
    private final List<T> results;

    private float radiusSquared;
    private int visitedCount;

    public RadiusSearcher(float[] key, float radius, int maxCount, List<T> neighbor) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(neighbor, "neighbor");
        this.query = key;
        this.maxCount = maxCount;
        this.results = neighbor;

        // Kept squared so every comparison works on squared distances; radius 2 gives 4.
        radiusSquared = radius * radius;
    }

    public final void search(float partialNorm, TreeHandle<T> handle) {
        Intrinsics.checkNotNullParameter(handle, "treeNode");

        while (!(partialNorm >= radiusSquared)) {
            if (visitedCount >= maxCount) {
                return;
            }

            // bounded searches randomly skip subtrees that lie close to the radius
            if (maxCount != Integer.MAX_VALUE) {
                // nextFloat is below 1, so a subtree is dropped with probability about partialNorm
                // / radiusSquared; with radiusSquared 4 and partialNorm 1 that is one in four.
                if (RANDOM.nextFloat() * radiusSquared < partialNorm) {
                    return;
                }
            }

            Node<T> node = handle.getNode();
            if (node instanceof LeafNode) {
                // Only leaves count toward maxCount; split nodes cost nothing.
                visitedCount++;
                LeafNode<T> leafNode = (LeafNode<T>) node;

                int limit = leafNode.size();
                for (int i = 0; i < limit; i++) {
                    // Keys at exactly the radius are left out.
                    if (SpatialTree.companion.squaredDistance(query, leafNode.getKey(i)) < radiusSquared) {
                        T value = leafNode.getValue(i);
                        results.add(value);
                    }
                }

                return;
            } else if (node instanceof SplitNode) {
                SplitNode<T> splitNode = (SplitNode<T>) node;

                if (splitNode.goesRight(query)) {
                    search(partialNorm, splitNode.getRight());
                    partialNorm += splitNode.squaredDistanceTo(query);
                    handle = splitNode.getLeft();
                } else {
                    search(partialNorm, splitNode.getLeft());
                    partialNorm += splitNode.squaredDistanceTo(query);
                    handle = splitNode.getRight();
                }
            }
        }
    }
}
