/*
 * Offers a static warmUp method whose body is empty, so calling it has no effect.
 */
package app.warmup;

public final class WarmupKt {
    public static final void warmUp() {}
}
