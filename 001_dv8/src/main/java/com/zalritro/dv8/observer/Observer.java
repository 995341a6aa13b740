package com.zalritro.dv8.observer;

/**
 * Observer and be notified when changed.
 *
 * @param <T> the type to changed
 */
@FunctionalInterface
public interface Observer<T> {

    /**
     * changed handle.
     * @param observable the changed data
     */
    void changed(Observable<T> observable);

}
