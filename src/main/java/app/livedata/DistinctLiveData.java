/*
 * Holds a value that must be non-null from construction on, and skips updates that are identical
 * to the current value.
 */
package app.livedata;

import androidx.lifecycle.LiveData;

import kotlin.jvm.internal.Intrinsics;

public class DistinctLiveData<T> extends LiveData<T> {

    public DistinctLiveData(T value) {
        super.setValue(value);
    }

    @Override
    public T getValue() {
        T it = super.getValue();
        Intrinsics.checkNotNull(it);
        return it;
    }

    @Override
    public void setValue(T value) {
        T it = super.getValue();
        Intrinsics.checkNotNull(it);
        // Compares by reference, not equals, so an equal but distinct object still notifies
        // observers.
        if (value == it) {
            return;
        }

        super.setValue(value);
    }
}
