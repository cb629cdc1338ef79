/*
 * Holds one node slot of a tree that concurrent inserts may switch from a leaf to a split node.
 * insert loops: it descends through split nodes, tries the leaf, and if the leaf refuses, splits
 * it under this handle's lock and tries again on the new node.
 */
package app.vision.index;

/**
 * The place of one node in a SpatialTree. Inserts run concurrently: a full leaf is replaced, once, by its
 * split, and the insert goes on into the new node.
 */
final class TreeHandle<T> {
    private final SpatialTree<T> tree;
    private volatile Node<T> node;

    TreeHandle(SpatialTree<T> tree, Node<T> node) {
        this.tree = tree;
        this.node = node;
    }

    public final Node<T> getNode() {
        return this.node;
    }

    /**
     * depth is the tree's depth once this node is split: 2 at the root.
     */
    public final void insert(float[] key, T value, int depth) {
        while (true) {
            Node<T> current = this.node;
            if (current instanceof SplitNode) {
                SplitNode<T> split = (SplitNode<T>) current;
                (split.goesRight(key) ? split.getRight() : split.getLeft()).insert(key, value, depth + 1);
                return;
            }
            LeafNode<T> leaf = (LeafNode<T>) current;
            // When add refuses, the loop splits the leaf and then retries on whatever node is now
            // here.
            if (leaf.add(key, value)) {
                return;
            }
            synchronized (this) {
                // Another thread may have split this leaf already. Then nothing is done, and the
                // loop reads the new node and descends into it.
                if (this.node == leaf) {
                    Node<T> replacement = leaf.split(this.tree);
                    this.node = replacement;
                    if (replacement instanceof SplitNode) {
                        // The depth is raised under the tree's lock, so two branches splitting at
                        // once never lower it. A split that returns another leaf leaves the depth
                        // unchanged.
                        synchronized (this.tree) {
                            if (depth > this.tree.getDepth()) {
                                this.tree.setDepth(depth);
                            }
                        }
                    }
                }
            }
        }
    }
}
