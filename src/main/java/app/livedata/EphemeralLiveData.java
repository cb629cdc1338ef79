package app.livedata;

import androidx.lifecycle.LiveData;

/**
 * LiveData that delivers each value once and then resets to null; reading the value is not supported.
 */
public class EphemeralLiveData<T> extends LiveData<T> {

    @Override
    public T getValue() {
        throw new UnsupportedOperationException("getValue is not supported for EphemeralLiveData");
    }

    @Override
    public void setValue(T value) {
        super.setValue(value);
        // Active observers get the value, then null; observers activated later receive only null.
        super.setValue(null);
    }

}
