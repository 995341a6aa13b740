/*
 * Computes a value from the supplier on the first get() and caches it for later calls. clear()
 * hands any cached value to the optional disposer and drops it, so the next get() computes afresh.
 * Subclasses can override initialize() to change how the value is produced.
 */
package com.zalritro.dv8.ref;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class LazyReference<T> implements Supplier<T> {

    private Supplier<T> supplier;
    private Consumer<T> disposer;

    /**
     * Volatile lets the unsynchronized first check in get() see a fully published value.
     */
    protected volatile T value;

    public LazyReference(Supplier<T> supplier) {
        this(supplier, null);
    }

    public LazyReference(Supplier<T> supplier, Consumer<T> disposer) {
        this.supplier = supplier;
        this.disposer = disposer;
    }

    @Override
    public T get() {
        // double-checked locking so the supplier runs only once
        if (value == null) {
            synchronized (this) {
                if (value == null) {
                    // A null result is not cached, so the supplier runs again on every later call.
                    this.value = initialize();
                }
            }
        }
        return value;
    }

    public void clear() {
        if (disposer != null && value != null) {
            disposer.accept(value);
        }
        this.value = null;
    }

    public boolean isPresent() {
        if (value != null) {
            return true;
        }
        return false;
    }

    protected T initialize() {
        return supplier.get();
    }

}
