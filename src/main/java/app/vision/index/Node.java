/*
 * Marker type for tree nodes; searches tell leaves from splits with instanceof.
 */
package app.vision.index;

interface Node<T> {
}
