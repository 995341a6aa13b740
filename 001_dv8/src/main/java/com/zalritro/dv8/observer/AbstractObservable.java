/*
 * Holds one value and a list of observers; subclasses store a new value with set and then call
 * notifyObservers, which calls changed on each observer registered at that moment.
 */
package com.zalritro.dv8.observer;

import java.util.ArrayList;
import java.util.List;

/**
 * the default implementation of {@link Observable}.
 *
 * @param <T> type
 */
public abstract class AbstractObservable<T> implements Observable<T> {

    /**
     * value.
     */
    protected T value;

    private final List<Observer<T>> observers = new ArrayList<>();

    /*
     *  (non-Javadoc)
     * @see com.zalritro.dv8.observer.Observable#get()
     */
    @Override
    public T get() {
        return value;
    }

    /**
     * setter.
     *
     * @param newValue the value
     */
    protected void set(T newValue) {
        // Only stores the value; observers hear of the change only when the subclass calls
        // notifyObservers afterwards.
        this.value = newValue;
    }

    /*
     *  (non-Javadoc)
     * @see com.zalritro.dv8.observer.Observable#addObserver(com.zalritro.dv8.observer.Observer)
     */
    @Override
    public void addObserver(Observer<T> observer) {
        synchronized (observers) {
            observers.add(observer);
        }
    }

    /*
     *  (non-Javadoc)
     * @see com.zalritro.dv8.observer.Observable#removeObserver(com.zalritro.dv8.observer.Observer)
     */
    @Override
    public void removeObserver(Observer<T> observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    /**
     * notify.
     */
    protected void notifyObservers() {
        final List<Observer<T>> copiedObservers;
        synchronized (observers) {
            // Copying under the lock lets an observer add or remove observers from inside changed
            // without altering the list being looped over, and keeps the lock released while
            // callbacks run.
            copiedObservers = new ArrayList<>(observers);
        }

        for (Observer<T> observer : copiedObservers) {
            observer.changed(this);
        }
    }
}
