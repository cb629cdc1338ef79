/*
 * Holds a Boolean that starts false and accepts only true. With resetOnRead set, each true is
 * delivered and then immediately replaced by false, so observers see one-shot events and reading
 * the value is refused.
 */
package app.livedata;

import androidx.lifecycle.LiveData;

import kotlin.jvm.internal.Intrinsics;

public class BooleanLiveData extends LiveData<Boolean> {

    private final boolean resetOnRead;

    public BooleanLiveData(boolean resetOnRead) {
        this.resetOnRead = resetOnRead;
        super.setValue(false);
    }

    @Override
    public void setValue(Boolean value) {
        // Every set goes through postTrue, so false is rejected here too.
        postTrue(value);
    }

    @Override
    public Boolean getValue() {
        if (resetOnRead) {
            throw new UnsupportedOperationException("getValue is not supported for BooleanLiveData resetting values");
        }

        Boolean it = super.getValue();
        Intrinsics.checkNotNull(it);
        return it;
    }

    public void postTrue(boolean value) {
        if (!value) {
            String str = "BooleanLiveData value should be true";
            throw new IllegalArgumentException(str.toString());
        }

        Boolean it2 = value;
        Boolean it3 = super.getValue();
        Intrinsics.checkNotNull(it3);

        // A repeated true is dropped. With resetOnRead the stored value is false again, so every
        // true gets through.
        if (Intrinsics.areEqual(it2, it3)) {
            return;
        }

        super.setValue(value);

        // Reset the live data if needed
        if (resetOnRead) {
            super.setValue(false);
        }
    }
}
