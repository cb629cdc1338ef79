/*
 * Collects, in insertion order, the descriptors found in one image of the given width and height,
 * and iterates over them. An index, starting at -1, and a one-character tag are written together
 * by setIndexAndTag. The list itself never reads them.
 */
package app.model.digest;

import java.util.Iterator;
import java.util.LinkedList;

public final class DescriptorList implements Iterable<Descriptor> {
    private final LinkedList<Descriptor> descriptors;
    private volatile int index;
    private final int width;
    private final int height;
    private volatile char tag;

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getIndex() {
        return this.index;
    }

    public final char getTag() {
        return this.tag;
    }

    public final void setIndexAndTag(int index, char tag) {
        this.index = index;
        this.tag = tag;
    }

    public final int size() {
        return this.descriptors.size();
    }

    public final void addDescriptor(final Descriptor point) {
        this.descriptors.add(point);
    }

    @Override
    public Iterator<Descriptor> iterator() {
        return this.descriptors.iterator();
    }

    public DescriptorList(int width, int height) {
        this.width = width;
        this.height = height;
        this.descriptors = new LinkedList<>();
        this.index = -1;
    }
}
