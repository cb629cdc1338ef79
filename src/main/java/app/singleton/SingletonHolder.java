/*
 * Lazily builds one instance from a one-argument factory and caches it. The first call's argument
 * decides the instance, and later arguments are ignored. Subclasses may hook in before and after
 * creation; both hooks run while the lock is held.
 */
package app.singleton;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public class SingletonHolder<T, A> {

    private Function1<? super A, ? extends T> creator;

    /**
     * Volatile so that the unlocked read in getInstance sees a fully constructed instance.
     */
    private volatile T instance;

    public SingletonHolder(Function1<? super A, ? extends T> creatorCallback) {
        this.creator = creatorCallback;
    }

    // Double-checked locking: the creator runs once and is released afterwards.
    public final T getInstance(A arg) {
        T existing = this.instance;
        if (existing != null) {
            return existing;
        }
        T created;
        synchronized (this) {
            // Re-read under the lock, because another thread may have created the instance after
            // the first check.
            created = this.instance;
            if (created == null) {
                this.onCreating(arg);
                Function1<? super A, ? extends T> factory = this.creator;
                Intrinsics.checkNotNull(factory);
                created = factory.invoke(arg);
                this.instance = created;
                this.creator = null;
                this.onCreated(arg);
            }
        }

        return created;
    }

    protected void onCreating(A arg) {
    }

    protected void onCreated(A arg) {
    }
}
