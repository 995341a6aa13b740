/*
 * Holds one value in the inherited field, replaced through set, which then notifies observers, or
 * through setSilently, which does not.
 */
package com.zalritro.dv8.observer;

public class SimpleObservable<T> extends AbstractObservable<T> {

    public SimpleObservable() {
        this(null);
    }

    public SimpleObservable(T value) {
        this.value = value;
    }

    public void set(T value) {
        super.value = value;
        notifyObservers();
    }

    public void setSilently(T value) {
        super.value = value;
    }

    @Override
    public void notifyObservers(){
        super.notifyObservers();
    }
}
