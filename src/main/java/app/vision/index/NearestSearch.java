/*
 * Finds the entries at up to maxSize nearest distances to a key, walking each split's near side
 * first and stopping on radius and visit budget. Matches are bucketed by distance in a sorted map.
 * Once maxSize distances are held, the radius shrinks to the farthest of them, pruning more
 * branches. boundsq is a lower bound on squared distance, built from split gaps. It is compared
 * with angular distances, which equal squared Euclidean distances for unit vectors.
 */
package app.vision.index;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

final class NearestSearch<T> {
    private int visited;
    private int maxVisits;
    private float radiusSquared;
    private final float[] key;
    private final int maxSize;
    private final List<T> results;
    private final TreeMap<Float, List<T>> nearests;
    private static final Random RANDOM = new Random();

    private final void search(float boundsq, TreeHandle<T> treeNode) {
        // Stop when out of range, out of tries, or randomly pruned when tries are limited
        while (boundsq < this.radiusSquared && this.visited < this.maxVisits
                && (this.maxVisits == Integer.MAX_VALUE || !(RANDOM.nextFloat() * this.radiusSquared < boundsq))) {
            // The loop stands in for recursion on the far side: after the near side is searched,
            // treeNode is reassigned and the bound is retested against a radius that may have
            // shrunk.
            Node<T> node = treeNode.getNode();
            if (node instanceof LeafNode) {
                LeafNode<T> leaf = (LeafNode<T>) node;
                ++this.visited;
                int i = 0;

                for (int size = leaf.size(); i < size; ++i) {
                    float[] k2 = leaf.getKey(i);
                    float d = SpatialTree.companion.angularDistance(this.key, k2);
                    if (d < this.radiusSquared) {
                        // Equal distances share a bucket, so maxSize counts distinct distances,
                        // not values.
                        List<T> bucket = this.nearests.get(d);
                        if (bucket == null) {
                            bucket = new ArrayList<>(2);
                            this.nearests.put(d, bucket);
                        }

                        bucket.add(leaf.getValue(i));
                        // Once more than maxSize distances are held, the farthest bucket is
                        // dropped. While maxSize distances are held, the radius is the farthest.
                        if (this.nearests.size() > this.maxSize) {
                            this.nearests.remove(this.nearests.lastKey());
                        }

                        if (this.nearests.size() == this.maxSize) {
                            this.radiusSquared = this.nearests.lastKey();
                        }
                    }
                }

                return;
            }

            if (node instanceof SplitNode) {
                SplitNode<T> split = (SplitNode<T>) node;
                if (split.goesRight(this.key)) {
                    this.search(boundsq, split.getRight());
                    // The squared gap to the threshold is added because the far side lies at least
                    // that far along the split axis.
                    boundsq += split.squaredDistanceTo(this.key);
                    treeNode = split.getLeft();
                } else {
                    this.search(boundsq, split.getLeft());
                    boundsq += split.squaredDistanceTo(this.key);
                    treeNode = split.getRight();
                }
            }
        }

    }

    /**
     * The argument is the starting bound passed to search, not the radius; SpatialTree passes 0.
     * Buckets are copied nearest first until maxSize values are reached, and the last bucket may
     * overshoot. For example, maxSize 2 with buckets [a] and [b,c] yields a, b, c.
     */
    public final void searchFrom(float radiusSquared, TreeHandle<T> treeNode) {
        this.search(radiusSquared, treeNode);
        int count = 0;

        for (List<T> list : this.nearests.values()) {
            this.results.addAll(list);
            count += list.size();
            if (count >= this.maxSize) {
                break;
            }
        }

    }

    public NearestSearch(float[] key, float radius, int maxVisits, int maxSize, List<T> listToFill) {
        this.key = key;
        this.maxVisits = maxVisits;
        this.maxSize = maxSize;
        this.results = listToFill;
        this.nearests = new TreeMap<>();
        this.radiusSquared = radius * radius;
    }
}
