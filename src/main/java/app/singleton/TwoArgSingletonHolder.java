/*
 * Two-argument form of the lazy singleton cache. The first getInstance call runs the factory with
 * both arguments under a lock, stores the result in a volatile field and drops the factory; later
 * calls return the cached instance and ignore their arguments.
 */
package app.singleton;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public class TwoArgSingletonHolder<T, A1, A2> {
    private Function2<? super A1, ? super A2, ? extends T> creator;
    private volatile T instance;

    public TwoArgSingletonHolder(Function2<? super A1, ? super A2, ? extends T> creatorCallback) {
        this.creator = creatorCallback;
    }

    public final T getInstance(A1 arg1, A2 arg2) {
        T i = this.instance;
        if (i != null) {
            return i;
        }
        T created;
        synchronized (this) {
            // Second check under the lock, so only the first thread to get here invokes the
            // factory.
            if ((i = this.instance) == null) {
                Function2<? super A1, ? super A2, ? extends T> factory = this.creator;
                Intrinsics.checkNotNull(factory);
                created = factory.invoke(arg1, arg2);
                this.instance = created;
                this.creator = null;
                this.onCreated(arg1, arg2);
                i = created;
            }
        }

        return i;
    }

    protected void onCreated(A1 arg1, A2 arg2) {
        throw null;
    }

}
