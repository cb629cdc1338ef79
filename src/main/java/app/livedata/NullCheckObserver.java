/*
 * Passes each non-null value to its callback and drops nulls; the callback's input type is
 * narrowed to T by an unchecked cast.
 */
package app.livedata;

import androidx.lifecycle.Observer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class NullCheckObserver<T> implements Observer<T> {
    private final Function1<T, Unit> callback;

    public NullCheckObserver(Function1<? super T, Unit> observer) {
        this.callback = (Function1<T, Unit>) observer;
    }

    @Override
    public void onChanged(T it) {
        if (it != null) {
            this.callback.invoke(it);
        }
    }
}
