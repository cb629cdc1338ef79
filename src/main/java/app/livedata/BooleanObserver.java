/*
 * Runs a no-argument action whenever true is delivered; false, as posted when a BooleanLiveData
 * resets, is ignored.
 */
package app.livedata;

import androidx.lifecycle.Observer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class BooleanObserver implements Observer<Boolean> {

    private final Function0<Unit> action;

    public BooleanObserver(Function0<Unit> observer) {
        this.action = observer;
    }

    @Override
    public void onChanged(Boolean value) {
        Intrinsics.checkNotNull(value);
        if (value) {
            this.action.invoke();
        }
    }
}
