/*
 * Keeps descriptors in two spatial trees chosen by their interest point's sign flag, so inserts
 * and searches only meet descriptors of the same sign. Each method picks the tree by that flag and
 * forwards the call.
 */
package app.vision.index;

import app.model.digest.Descriptor;

import java.util.List;

public final class SignPartitionedIndex<T> {
    private final SpatialTree<T> positiveTree;
    private final SpatialTree<T> negativeTree;

    public final int maxDepth() {
        return Math.max(this.positiveTree.getDepth(), this.negativeTree.getDepth());
    }

    public final void findNearest(Descriptor descrip, int maxTries, List<T> list) {
        SpatialTree<T> tree = descrip.getInterestPoint().isPositive() ? this.positiveTree : this.negativeTree;
        // Radius 1 means an angular distance below 1, which for unit vectors is a dot product
        // above 0.5. At most the two nearest distances are collected.
        tree.findNeighbors(descrip, 1.0F, maxTries, 2, list);
    }

    public final void findWithinDistance(Descriptor descrip, float maxDistance, int maxTries, List<T> listToFill) {
        SpatialTree<T> tree = descrip.getInterestPoint().isPositive() ? this.positiveTree : this.negativeTree;
        tree.findWithinDistance(descrip, maxDistance, maxTries, listToFill);
    }

    public final void insert(Descriptor descrip, T value) {
        SpatialTree<T> tree = descrip.getInterestPoint().isPositive() ? this.positiveTree : this.negativeTree;
        tree.insert(descrip, value);
    }

    public SignPartitionedIndex() {
        this.positiveTree = new SpatialTree<>();
        this.negativeTree = new SpatialTree<>();
    }
}
