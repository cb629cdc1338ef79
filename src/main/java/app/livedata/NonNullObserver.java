/*
 * Forwards only non-null values to a Kotlin callback, so a null, such as the reset
 * EphemeralLiveData posts, never reaches it.
 */
package app.livedata;

import androidx.lifecycle.Observer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class NonNullObserver<T> implements Observer<T> {
    private final Function1<T, Unit> callback;

    public NonNullObserver(Function1<? super T, Unit> observer) {
        this.callback = (Function1<T, Unit>) observer;
    }

    @Override
    public void onChanged(T t) {
        if (t != null) {
            this.callback.invoke(t);
        }

    }
}
